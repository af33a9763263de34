/*
 * Tests the phone dye recipe by typing commands into a running game. A held phone crafted with
 * dyes gets a new BODY_COLOR, and its server record takes the same colour. Wrong ingredients
 * change nothing. A stack made stale by recover is recoloured without touching the stored record.
 * Each test first calls holdNewPhoneInEmptyInventory, so results are compared against the
 * untouched phone's 0x3E415B.
 */
package com.dalrovio.voxelphone.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.GameTest;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneService;

import net.minecraft.world.item.ItemStack;

/** Dyeing the held phone through voxelphone:phone_dye. */
class PhoneDyeRecipeTest extends GameTest {
    @BeforeAll
    static void startGame() {
        // No files are written into the game directory before start, unlike tests that need world
        // data.
        start(dir -> { });
    }

    private static int color(ItemStack stack) {
        // ItemStack.get gives null for a missing component, so a stack with no BODY_COLOR fails
        // here on unboxing rather than returning a default.
        return stack.get(ModDataComponents.BODY_COLOR.get());
    }

    private static List<String> inventory() {
        // Snapshot of the non-empty main-inventory stacks as text in slot order, so two snapshots
        // can be compared with equals.
        return dev().getInventory().items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::toString).toList();
    }

    @Test
    void dyeingTheHeldPhoneRecoloursItAndItKeepsWorking() {
        holdNewPhoneInEmptyInventory();
        input("craft minecraft:red_dye");
        ItemStack dyed = dev().getMainHandItem();
        // The held stack itself is recoloured in place of a crafted copy landing elsewhere; the
        // size of 1 below shows the dye was used up.
        assertEquals(0x87404B, color(dyed));
        assertEquals(1, inventory().size());
        // validate still finds the record, so dyeing keeps the stack a working phone, and the
        // record carries the new colour.
        PhoneRecord record = PhoneService.validate(dyed, dev()).orElseThrow();
        assertEquals(0x87404B, record.bodyColor());
    }

    @Test
    void dyesBlendWithTheCurrentBodyColour() {
        holdNewPhoneInEmptyInventory();
        // Two dyes in one craft give one blended colour.
        input("craft minecraft:red_dye minecraft:blue_dye");
        assertEquals(0x89518B, color(dev().getMainHandItem()));

        holdNewPhoneInEmptyInventory();
        // Two separate crafts go another way, blending white into the already red body, which
        // gives a different result from the single craft above.
        input("craft minecraft:red_dye", "craft minecraft:white_dye");
        assertEquals(0xBB989D, color(dev().getMainHandItem()));
        assertEquals(0xBB989D, held(dev()).bodyColor());
    }

    @Test
    void otherItemsOrASecondPhoneMatchNothing() {
        ItemStack phone = holdNewPhoneInEmptyInventory();
        // The second phone is given before the snapshot, so it is part of the inventory every
        // craft below must leave unchanged.
        input("/voxelphone give dev");
        List<String> before = inventory();
        // The crafts are dye with a non-dye, a non-dye alone, an empty grid and the phone item
        // itself with dye. None of them may match.
        input("craft minecraft:red_dye minecraft:paper", "craft minecraft:paper", "craft",
                "craft voxelphone:voxelphone minecraft:red_dye");
        assertEquals(before, inventory());
        // assertSame shows the held stack was not even replaced by an equal copy.
        assertSame(phone, dev().getMainHandItem());
        assertEquals(0x3E415B, held(dev()).bodyColor());
    }

    @Test
    void dyeingAStaleStackLeavesTheRecordAlone() {
        holdNewPhoneInEmptyInventory();
        PhoneRecord record = held(dev());
        // recover leaves the old held stack in hand and adds a valid stack, which the test reads
        // from slot 1.
        input("/voxelphone recover " + record.shortId());
        input("craft minecraft:red_dye");
        assertEquals(0x87404B, color(dev().getMainHandItem()));
        // The stale stack's colour changes, but the stored record keeps the default colour.
        assertEquals(0x3E415B, phones().get(record.id()).orElseThrow().bodyColor());
        ItemStack recovered = dev().getInventory().items.get(1);
        assertTrue(PhoneService.validate(recovered, dev()).isPresent(), recovered.toString());
        // Only the recovered stack validates; the dyed stale one does not.
        assertTrue(PhoneService.validate(dev().getMainHandItem(), dev()).isEmpty());
    }
}
