/*
 * Serves four group-messaging pages: create a group from a typed name, manage its members, pick a
 * contact to add, and pick a member to become owner. One instance holds the name draft, the
 * managed group id and two scroll offsets shared by all four pages. openManage and openCreate find
 * the registered instance by location and set that state before navigating, so the manage and
 * picker pages depend on managingGroupId being set first. Every render and click fetches the group
 * again through screen.groupFor and sends each change as a group action. Rendering falls back to
 * the texts main page when the group is not found.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.phone.PhoneGroup;
import com.dalrovio.voxelphone.phone.PhoneNumberEntry;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/** App page for creating and managing group-message membership. */
public final class GroupAppPage implements IPhoneAppPage {

    public static final String CREATE_PATH = "groups/create";
    public static final String MANAGE_PATH = "groups/manage";
    public static final String CONTACT_PICKER_PATH = "groups/contact-picker";
    public static final String OWNER_PICKER_PATH = "groups/owner-picker";

    /**
     * Typed group name, limited by charTyped to 32 printable characters and cleared after each
     * create.
     */
    private String groupNameDraft = "";
    /**
     * Set by openManage and cleared when the user leaves the group.
     */
    private String managingGroupId = "";
    /**
     * Index of the first member row shown, moved a whole page at a time: multiples of 5 on the
     * manage page and of 7 on the owner picker.
     */
    private int groupMemberScrollRow;
    /**
     * Index of the first contact shown in the contact picker, in steps of 7 and reset to 0 when
     * the picker is entered.
     */
    private int groupContactScrollRow;

    @Override
    public void renderAppPage(PhoneScreen screen, GuiGraphics graphics, ResourceLocation pageId) {
        String p = pageId.getPath();
        // Dispatches by path suffix; any other path, including the manage path, renders the manage
        // page.
        if (p.endsWith("create")) renderCreate(screen, graphics);
        else if (p.endsWith("contact-picker")) renderContactPicker(screen, graphics);
        else if (p.endsWith("owner-picker")) renderOwnerPicker(screen, graphics);
        else renderManage(screen, graphics);
    }

    private boolean is(ResourceLocation pageId, String path) { return pageId.getPath().endsWith(path); }

    private void renderCreate(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, "NEW GROUP");
        graphics.fill(6, 38, 76, 58, screen.palette().rowArgb());
        graphics.drawString(screen.font(), PhoneScreen.shorten(this.groupNameDraft, 10), 9, 44, screen.palette().primaryTextArgb());
        // The CREATE row at 65 matches the click band 65 to 73 and does the same as Enter.
        screen.drawRow(graphics, 65, "CREATE", "ENTER", 0xff6a9c76);
        screen.drawBack(graphics);
    }

    private void renderManage(PhoneScreen screen, GuiGraphics graphics) {
        PhoneGroup group = screen.groupFor(this.managingGroupId);
        if (group == null) { screen.navigateTo(TextsAppPage.mainLocation()); return; }
        // A member list that shrank keeps the row on its last page.
        this.groupMemberScrollRow = Math.min(this.groupMemberScrollRow, maxPageFirstRow(group.memberPhoneIds().size(), 5));
        screen.drawTitle(graphics, PhoneScreen.shorten(group.name(), 10));
        // Ownership is decided by comparing the owner UUID's text with screen.phoneId().
        boolean owner = group.ownerPhoneId().toString().equals(screen.phoneId());
        for (int i = 0; i < Math.min(5, group.memberPhoneIds().size() - this.groupMemberScrollRow); i++) {
            UUID id = group.memberPhoneIds().get(this.groupMemberScrollRow + i);
            // The owner sees REMOVE on every other member and LEAVE on their own row; everyone
            // else sees LEAVE on their own row and MEMBER elsewhere.
            String action = owner && !id.equals(group.ownerPhoneId()) ? "REMOVE" : id.toString().equals(screen.phoneId()) ? "LEAVE" : "MEMBER";
            screen.drawRow(graphics, 28 + i * 11, PhoneScreen.shorten(screen.contactLabelFor(id.toString()), 10), action, 0xff6a9c76);
        }
        if (owner) screen.drawRow(graphics, 84, "+ CONTACT", "ADD", 0xff6a9c76);
        // Ownership can only move when there is another member.
        if (owner && group.memberPhoneIds().size() > 1) screen.drawRow(graphics, 95, "MAKE OWNER", "SET", 0xff6a9c76);
        // Page count is ceil(members / 5) and the current page is row / 5; 12 members give 3
        // pages.
        screen.drawPageIndicator(graphics, 76.5f, 54, true, (group.memberPhoneIds().size() + 4) / 5, this.groupMemberScrollRow / 5, 0xff8d9ab0);
        screen.drawBack(graphics);
    }

    private void renderContactPicker(PhoneScreen screen, GuiGraphics graphics) {
        PhoneGroup group = screen.groupFor(this.managingGroupId);
        if (group == null) { screen.navigateTo(TextsAppPage.mainLocation()); return; }
        screen.drawTitle(graphics, "ADD CONTACT");
        // Choices are computed again each frame, so contacts added elsewhere drop out at once.
        List<PhoneNumberEntry> choices = contactChoices(screen, group);
        for (int i = 0; i < Math.min(7, choices.size() - this.groupContactScrollRow); i++) {
            screen.drawRow(graphics, 28 + i * 11, PhoneScreen.shorten(screen.contactLabelFor(choices.get(this.groupContactScrollRow + i).phoneId().toString()), 10), "ADD", 0xff6a9c76);
        }
        if (choices.isEmpty()) screen.drawSmallCentered(graphics, "No contacts to add.", 41, 58, 0xffc7d5ee);
        // Same paging as the manage indicator but with seven rows per page.
        screen.drawPageIndicator(graphics, 76.5f, 63, true, (choices.size() + 6) / 7, this.groupContactScrollRow / 7, 0xff8d9ab0);
        screen.drawBack(graphics);
    }

    private void renderOwnerPicker(PhoneScreen screen, GuiGraphics graphics) {
        PhoneGroup group = screen.groupFor(this.managingGroupId);
        if (group == null) { screen.navigateTo(TextsAppPage.mainLocation()); return; }
        screen.drawTitle(graphics, "MAKE OWNER");
        // Uses groupMemberScrollRow with a page size of 7, while the manage page uses 5, which is
        // why the row is reset when entering and leaving this picker.
        List<UUID> choices = group.memberPhoneIds().stream().filter(id -> !id.equals(group.ownerPhoneId())).toList();
        // With 9 promotable members and a first row of 7, only two rows are drawn.
        for (int i = 0; i < Math.min(7, choices.size() - this.groupMemberScrollRow); i++) {
            screen.drawRow(graphics, 28 + i * 11, PhoneScreen.shorten(screen.contactLabelFor(choices.get(this.groupMemberScrollRow + i).toString()), 10), "MAKE", 0xff6a9c76);
        }
        if (choices.isEmpty()) screen.drawSmallCentered(graphics, "No members to promote.", 41, 58, 0xffc7d5ee);
        screen.drawPageIndicator(graphics, 76.5f, 63, true, (choices.size() + 6) / 7, this.groupMemberScrollRow / 7, 0xff8d9ab0);
        screen.drawBack(graphics);
    }

    @Override
    public boolean mouseScrolled(PhoneScreen screen, double mouseX, double mouseY, double amount, ResourceLocation pageId) {
        if (is(pageId, "create")) return false;
        PhoneGroup group = screen.groupFor(this.managingGroupId);
        if (is(pageId, "manage")) {
            // Each wheel notch moves a full page of five, clamped to the first row of the last
            // page, or to 0 when the group is missing.
            this.groupMemberScrollRow = Math.max(0, Math.min(group == null ? 0 : maxPageFirstRow(group.memberPhoneIds().size(), 5), this.groupMemberScrollRow - (int) Math.signum(amount) * 5));
            return true;
        }
        if (is(pageId, "contact-picker")) {
            // Clamps against the live count of addable contacts, seven per page.
            int count = group == null ? 0 : contactChoices(screen, group).size();
            this.groupContactScrollRow = Math.max(0, Math.min(maxPageFirstRow(count, 7), this.groupContactScrollRow - (int) Math.signum(amount) * 7));
            return true;
        }
        // Reached by any other page, which here is the owner picker; it counts members other than
        // the owner.
        int count = group == null ? 0 : (int) group.memberPhoneIds().stream().filter(id -> !id.equals(group.ownerPhoneId())).count();
        this.groupMemberScrollRow = Math.max(0, Math.min(maxPageFirstRow(count, 7), this.groupMemberScrollRow - (int) Math.signum(amount) * 7));
        return true;
    }

    @Override
    public boolean mouseClicked(PhoneScreen screen, double mouseX, double mouseY, int button, ResourceLocation pageId) {
        if (button != 0) return false;
        // row is shared by the click branches below, each computing it from the same 11-pixel row
        // pitch starting at 28.
        int lx = screen.logicalX(mouseX), ly = screen.logicalY(mouseY), row;
        PhoneGroup group = screen.groupFor(this.managingGroupId);
        if (is(pageId, "create")) {
            // The back band on the create page returns to texts without sending anything.
            if (ly >= 114 && ly <= 123) { screen.navigateTo(TextsAppPage.mainLocation()); return true; }
            // Sends whatever the draft holds, including an empty name, then clears it.
            if (ly >= 65 && ly < 74) { screen.sendGroupAction("create", "", "", this.groupNameDraft); this.groupNameDraft = ""; screen.navigateTo(TextsAppPage.mainLocation()); return true; }
            return false;
        }
        if (is(pageId, "contact-picker")) {
            if (ly >= 114 && ly <= 123) { screen.navigateTo(manageLocation()); return true; }
            List<PhoneNumberEntry> choices = group == null ? List.of() : contactChoices(screen, group);
            row = (ly - 28) / 11;
            // The bound covers only rows actually drawn; ly >= 28 is needed because truncating
            // division gives row 0 for ly from 18 to 27.
            if (ly >= 28 && row >= 0 && row < Math.min(7, choices.size() - this.groupContactScrollRow)) {
                // Passing the bound needs a non-empty choices list, which only happens when group
                // is not null.
                screen.sendGroupAction("add", group.id().toString(), choices.get(this.groupContactScrollRow + row).phoneId().toString(), "");
                screen.navigateTo(manageLocation());
                return true;
            }
            return false;
        }
        if (is(pageId, "owner-picker")) {
            // The picker's pages of 7 would misalign the manage page's pages of 5.
            if (ly >= 114 && ly <= 123) { this.groupMemberScrollRow = 0; screen.navigateTo(manageLocation()); return true; }
            List<UUID> choices = group == null ? List.of() : group.memberPhoneIds().stream().filter(id -> !id.equals(group.ownerPhoneId())).toList();
            row = (ly - 28) / 11;
            if (ly >= 28 && row >= 0 && row < Math.min(7, choices.size() - this.groupMemberScrollRow)) {
                // Sends the chosen member's UUID as the new owner, then resets the shared scroll
                // row for the manage page.
                screen.sendGroupAction("transfer", group.id().toString(), choices.get(this.groupMemberScrollRow + row).toString(), "");
                this.groupMemberScrollRow = 0;
                screen.navigateTo(manageLocation());
                return true;
            }
            return false;
        }
        // With no group on the manage page, the click is consumed without action.
        if (group == null) return true;
        if (ly >= 114 && ly <= 123) { screen.navigateTo(TextsAppPage.mainLocation()); return true; }
        row = (ly - 28) / 11;
        if (ly >= 28 && row >= 0 && row < Math.min(5, group.memberPhoneIds().size() - this.groupMemberScrollRow)) {
            UUID target = group.memberPhoneIds().get(this.groupMemberScrollRow + row);
            // A user may leave from their own row unless they are the owner with other members
            // still present; an owner in that case gets no action from their own row.
            if (target.toString().equals(screen.phoneId()) && (!target.equals(group.ownerPhoneId()) || group.memberPhoneIds().size() == 1)) {
                screen.sendGroupAction("leave", group.id().toString(), "", "");
                this.managingGroupId = "";
                screen.navigateTo(TextsAppPage.mainLocation());
                return true;
            }
            // Only the owner can remove, and never themselves.
            if (group.ownerPhoneId().toString().equals(screen.phoneId()) && !target.equals(group.ownerPhoneId())) {
                screen.sendGroupAction("remove", group.id().toString(), target.toString(), "");
                return true;
            }
            // Other member-row clicks are consumed without action.
            return true;
        }
        // Matches the ADD row drawn at 84, which only the owner sees.
        if (ly >= 84 && ly < 93 && group.ownerPhoneId().toString().equals(screen.phoneId())) {
            this.groupContactScrollRow = 0;
            screen.navigateTo(contactPickerLocation());
            return true;
        }
        // Same conditions as the MAKE OWNER row drawn at 95, so a hidden row cannot be clicked.
        if (ly >= 95 && ly < 104 && group.ownerPhoneId().toString().equals(screen.phoneId()) && group.memberPhoneIds().size() > 1) {
            this.groupMemberScrollRow = 0;
            screen.navigateTo(ownerPickerLocation());
            return true;
        }
        if (ly >= 114 && ly <= 123) {
            screen.navigateTo(TextsAppPage.mainLocation());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(PhoneScreen screen, int keyCode, int scanCode, int modifiers, ResourceLocation pageId) {
        if (!is(pageId, "create")) return false;
        // Backspace drops the last character and does nothing on an empty draft.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !this.groupNameDraft.isEmpty()) { this.groupNameDraft = this.groupNameDraft.substring(0, this.groupNameDraft.length() - 1); return true; }
        // Both the main and keypad Enter keys create the group, the same as clicking CREATE.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            screen.sendGroupAction("create", "", "", this.groupNameDraft);
            this.groupNameDraft = "";
            screen.navigateTo(TextsAppPage.mainLocation());
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(PhoneScreen screen, char codePoint, int modifiers, ResourceLocation pageId) {
        if (!is(pageId, "create")) return false;
        // Accepts characters from space upward except DEL while the draft is under 32 characters;
        // other input is not consumed.
        if (codePoint >= 32 && codePoint != 127 && this.groupNameDraft.length() < 32) { this.groupNameDraft += codePoint; return true; }
        return false;
    }

    /** The contacts not yet in the group. The numbers also hold group members and texting peers, who may not be added. */
    private static List<PhoneNumberEntry> contactChoices(PhoneScreen screen, PhoneGroup group) {
        // A number is offered only if it is not already a member and some entry in appContacts has
        // the same phoneId; each candidate scans the whole contact list.
        return screen.appContactNumbers().stream()
            .filter(e -> !group.memberPhoneIds().contains(e.phoneId()) && screen.appContacts().stream().anyMatch(c -> e.phoneId().equals(c.phoneId()))).toList();
    }

    private static int maxPageFirstRow(int count, int pageSize) {
        // First row of the last full page: 12 rows with page size 5 give ceil(12/5) * 5 - 5 = 10,
        // 10 rows give 5, and 0 rows give 0.
        return Math.max(0, ((count + pageSize - 1) / pageSize) * pageSize - pageSize);
    }

    public static ResourceLocation createLocation() { return PhoneAppPages.pageLocationId("voxelphone", CREATE_PATH); }
    public static ResourceLocation manageLocation() { return PhoneAppPages.pageLocationId("voxelphone", MANAGE_PATH); }
    public static ResourceLocation contactPickerLocation() { return PhoneAppPages.pageLocationId("voxelphone", CONTACT_PICKER_PATH); }
    public static ResourceLocation ownerPickerLocation() { return PhoneAppPages.pageLocationId("voxelphone", OWNER_PICKER_PATH); }

    /** Opens the manage page for the given group. */
    public static boolean openManage(PhoneScreen screen, String groupId) {
        // Fetches the registered page for the manage location; if it is not a GroupAppPage,
        // returns false without navigating.
        IPhoneAppPage page = PhoneAppPages.get(manageLocation());
        // Sets the managed group and resets member scrolling before navigating, so the manage page
        // opens on its first page.
        if (page instanceof GroupAppPage groupPage) { groupPage.managingGroupId = groupId; groupPage.groupMemberScrollRow = 0; return screen.navigateTo(manageLocation()); }
        return false;
    }

    public static boolean openCreate(PhoneScreen screen) {
        IPhoneAppPage page = PhoneAppPages.get(createLocation());
        // Starts each create with an empty draft, then returns the navigation result.
        if (page instanceof GroupAppPage groupPage) { groupPage.groupNameDraft = ""; return screen.navigateTo(createLocation()); }
        return false;
    }
}
