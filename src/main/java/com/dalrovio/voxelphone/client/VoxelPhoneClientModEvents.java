/*
 * Mod-bus client setup for the phone item. It tints the item by its stored body colour and swaps
 * its baked model for one that hands drawing to PhoneItemRenderer, which it also registers. At
 * setup it extracts icon templates and maps page keys to shared page objects. Each app page object
 * is created once and registered under several keys, so all sub-pages of one app use the same
 * instance.
 */
package com.dalrovio.voxelphone.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dalrovio.voxelphone.client.apps.AppStoreAppPage;
import com.dalrovio.voxelphone.client.apps.AttachmentPickerPage;
import com.dalrovio.voxelphone.client.apps.ContactsAppPage;
import com.dalrovio.voxelphone.client.apps.ExternalAppPlaceholderPage;
import com.dalrovio.voxelphone.client.apps.GalleryAppPage;
import com.dalrovio.voxelphone.client.apps.GroupAppPage;
import com.dalrovio.voxelphone.client.apps.NoteOfferPage;
import com.dalrovio.voxelphone.client.apps.NotesAppPage;
import com.dalrovio.voxelphone.client.apps.SettingsAppPage;
import com.dalrovio.voxelphone.client.apps.TextsAppPage;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.item.ModItems;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

@EventBusSubscriber(modid = "voxelphone", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class VoxelPhoneClientModEvents {
    private VoxelPhoneClientModEvents() {
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Tint layer 0 takes the BODY_COLOR component, defaulting to 0x3E415B. The mask keeps only
        // the RGB bits and ORing 0xFF000000 forces full alpha, so 0x3E415B becomes 0xFF3E415B.
        // Other layers use opaque white, which leaves their texture colours unchanged.
        event.register((stack, tintIndex) -> tintIndex == 0
            ? (0xFF000000 | stack.getOrDefault(ModDataComponents.BODY_COLOR.get(), 0x3E415B) & 0xFFFFFF)
            : 0xFFFFFFFF, ModItems.VOXEL_PHONE.get());
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the file extraction on the main thread after the parallel setup phase.
        // The page registrations below run right away on the event's thread.
        event.enqueueWork(PhoneAssetTemplates::extractMissingTemplates);
        // Several keys point to the same object; for example, notes/list and notes/editor both map
        // to notesPage. Moving between those pages therefore keeps using one instance.
        PhoneAppPages.registerBuiltIn("voxelphone", "notes/list", notesPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "notes/editor", notesPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "settings/main", settingsPage);
        // The external-app placeholder is the only page here registered under the kubejs namespace
        // instead of voxelphone.
        PhoneAppPages.registerBuiltIn("kubejs", "external", externalAppPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "settings/backgrounds", settingsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "settings/details", settingsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "settings/about", settingsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "appstore/main", appStorePage);
        PhoneAppPages.registerBuiltIn("voxelphone", "appstore/details", appStorePage);
        PhoneAppPages.registerBuiltIn("voxelphone", "appstore/manage", appStorePage);
        PhoneAppPages.registerBuiltIn("voxelphone", "contacts/main", contactsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "contacts/editor", contactsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "contacts/blocked", contactsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "texts/main", textsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "texts/number", textsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "texts/editor", textsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "texts/attachment", textsPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "groups/create", groupPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "groups/manage", groupPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "groups/contact-picker", groupPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "groups/owner-picker", groupPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "picker/note", pickerPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "picker/photo", pickerPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "gallery/main", galleryPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "gallery/photo", galleryPage);
        PhoneAppPages.registerBuiltIn("voxelphone", "texts/note-offer", noteOfferPage);
    }

    /**
     * These static fields are set during class initialization, which finishes before any handler
     * is called. The references in clientSetup are therefore not null, even though the fields are
     * declared after it.
     */
    private static final NotesAppPage notesPage = new NotesAppPage();
    private static final SettingsAppPage settingsPage = new SettingsAppPage();
    private static final AppStoreAppPage appStorePage = new AppStoreAppPage();
    private static final ContactsAppPage contactsPage = new ContactsAppPage();
    private static final TextsAppPage textsPage = new TextsAppPage();
    private static final GroupAppPage groupPage = new GroupAppPage();
    private static final AttachmentPickerPage pickerPage = new AttachmentPickerPage();
    private static final NoteOfferPage noteOfferPage = new NoteOfferPage();
    private static final GalleryAppPage galleryPage = new GalleryAppPage();
    private static final ExternalAppPlaceholderPage externalAppPage
        = new ExternalAppPlaceholderPage();

    @SubscribeEvent
    public static void modifyItemModel(ModelEvent.ModifyBakingResult event) {
        // Looks up the inventory model for voxelphone:voxelphone. If that model was not baked, the
        // handler returns and the item keeps its default rendering.
        ModelResourceLocation id = ModelResourceLocation.inventory(
            ResourceLocation.fromNamespaceAndPath("voxelphone", "voxelphone"));
        BakedModel model = event.getModels().get(id);
        if (model == null) {
            return;
        }
        // The original model is saved for PhoneItemRenderer before the map entry is replaced, so
        // the renderer can still reach the original geometry.
        PhoneItemRenderer.BASE_MODEL = model;
        // Wrap the baked model so the item is drawn by PhoneItemRenderer
        event.getModels().put(id, new BakedModelWrapper<>(model) {
            @Override
            public boolean isCustomRenderer() {
                // Returning true makes item rendering use the item's custom renderer, registered
                // in registerItemRenderer, instead of drawing the baked quads directly.
                return true;
            }

            @Override
            public BakedModel applyTransform(ItemDisplayContext context,
                                             PoseStack poseStack,
                                             boolean leftHand) {
                // The original model still applies the display-context transform, but the wrapper
                // is returned so its custom-renderer flag stays in effect after the transform.
                originalModel.applyTransform(context, poseStack, leftHand);
                return this;
            }
        });
    }

    @SubscribeEvent
    public static void registerItemRenderer(RegisterClientExtensionsEvent event) {
        // Supplies PhoneItemRenderer.INSTANCE as the renderer the game uses for the phone item
        // once its model reports a custom renderer.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return PhoneItemRenderer.INSTANCE;
            }
        }, ModItems.VOXEL_PHONE.get());
    }

}
