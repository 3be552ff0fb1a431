/*
 * Shows the client's last synced team state as two clickable text columns, teams on the left and
 * the chosen team's members on the right, and sends role-change and rename requests for the
 * current selection. The selection is kept only as a team id and a member UUID, and every draw and
 * click looks the team up again through ClientState, so a new sync updates the lists without
 * losing the choice. Building the controls asks for a fresh sync. The status line reports only
 * what was requested.
 */
package com.example.teammanagement.client.gui;

import com.example.teammanagement.client.ClientState;
import com.example.teammanagement.client.ClientTeamView;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SChangeRole;
import com.example.teammanagement.network.msg.C2SRenameTeam;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.team.TeamRole;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Team GUI opened by /teammanagement (S2COpenTeamScreen): teams of the synced state on the left, the chosen team's
 * members and roles on the right; buttons set the chosen member's role (C2SChangeRole) and rename the chosen team
 * (C2SRenameTeam). The server checks permissions; the lists follow the next sync.
 */
public class TeamManagementScreen extends Screen {
    /**
     * Layout in pixels: text rows start at y 30 and are 12 apart, and the bottom 60 pixels are
     * kept for the two rows of controls.
     */
    private static final int LIST_TOP = 30;
    private static final int ROW_HEIGHT = 12;
    private static final int CONTROLS_HEIGHT = 60;
    /**
     * The order of this array sets the button order from left to right, and each button passes its
     * own role to changeRole.
     */
    private static final TeamRole[] ASSIGNABLE_ROLES = { TeamRole.LEADER, TeamRole.EDGE, TeamRole.MEMBER };

    /**
     * -1 means no team is chosen, so selectedTeam() finds nothing unless a synced team actually
     * has id -1.
     */
    private int selectedTeamId = -1;
    /**
     * Null until a member row is clicked, and cleared on every team click so a member of the old
     * team is never sent with the new team's id.
     */
    private UUID selectedMember;
    private EditBox nameBox;
    private String status = "";

    public TeamManagementScreen() {
        super(Component.m_237113_("Team Management"));
    }

    @Override
    protected void m_7856_() {
        // Controls start 8 pixels into the reserved strip: with f_96544_ = 240 the role row sits
        // at y 188 and the second row at 214.
        int y = f_96544_ - CONTROLS_HEIGHT + 8;
        int x = 20;
        for (TeamRole role : ASSIGNABLE_ROLES) {
            m_142416_(Button.m_253074_(Component.m_237113_(roleLabel(role)), b -> changeRole(role))
                    .m_252987_(x, y, 64, 20)
                    .m_253136_());
            // 64-pixel buttons on a 70-pixel step leave 6-pixel gaps, placing the three role
            // buttons at x 20, 90 and 160.
            x += 70;
        }

        y += 26;
        nameBox = new EditBox(f_96547_, 20, y, 130, 18, Component.m_237113_("Name"));
        nameBox.m_94199_(32);
        // Prefills the box from the team that is still selected, so rebuilding the controls keeps
        // the team's current name.
        S2CSyncTeamState.Team team = selectedTeam();
        if (team != null) nameBox.m_94144_(team.name == null ? "" : team.name);
        m_142416_(nameBox);
        m_142416_(Button.m_253074_(Component.m_237113_("Rename"), b -> renameTeam())
                .m_252987_(156, y, 64, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b -> ClientTeamView.requestSyncNow())
                .m_252987_(226, y, 64, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> m_7379_())
                .m_252987_(296, y, 54, 20)
                .m_253136_());

        // Fresh state for the lists
        ClientTeamView.requestSyncNow();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        m_280273_(gg);
        gg.m_280056_(f_96547_, "Team Management", 20, 12, 0xFFD700, false);

        List<S2CSyncTeamState.Team> teams = teams();
        if (teams.isEmpty()) {
            gg.m_280056_(f_96547_, "No teams", 20, LIST_TOP, 0xAAAAAA, false);
        }
        // Both columns are cut to the same row count, so neither runs into the status line or the
        // controls.
        int rows = visibleRows();
        for (int i = 0; i < teams.size() && i < rows; i++) {
            S2CSyncTeamState.Team t = teams.get(i);
            String line = "#" + t.id + " " + t.name + " (" + t.members.size() + ")";
            // The highlight compares ids, so it stays on the chosen team even when a sync moves it
            // to another row.
            gg.m_280056_(f_96547_, line, 20, LIST_TOP + i * ROW_HEIGHT, t.id == selectedTeamId ? 0xFFD700 : 0xFFFFFF, false);
        }

        S2CSyncTeamState.Team team = selectedTeam();
        int mx = membersX();
        if (team != null) {
            for (int i = 0; i < team.members.size() && i < rows; i++) {
                S2CSyncTeamState.Member m = team.members.get(i);
                String line = m.name + "  " + m.role + (m.downed ? "  DOWN" : "");
                boolean sel = m.uuid != null && m.uuid.equals(selectedMember);
                gg.m_280056_(f_96547_, line, mx, LIST_TOP + i * ROW_HEIGHT, sel ? 0xFFD700 : 0xFFFFFF, false);
            }
        } else {
            gg.m_280056_(f_96547_, "Click a team", mx, LIST_TOP, 0xAAAAAA, false);
        }

        if (!status.isEmpty()) {
            gg.m_280056_(f_96547_, status, 20, f_96544_ - CONTROLS_HEIGHT - 4, 0xCCCCCC, false);
        }

        super.m_88315_(gg, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so pressing a button never also changes the selection.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (button != 0 || mouseY < LIST_TOP) return false;
        // Row from the y offset: mouseY 55 gives (55 - 30) / 12 = 2.08, truncated to row 2, the
        // third entry.
        int row = (int) ((mouseY - LIST_TOP) / ROW_HEIGHT);
        // Rows cut off in rendering cannot be picked, which keeps clicks in step with what is
        // drawn.
        if (row >= visibleRows()) return false;

        if (mouseX >= 20 && mouseX < membersX()) {
            List<S2CSyncTeamState.Team> teams = teams();
            if (row < teams.size()) {
                S2CSyncTeamState.Team t = teams.get(row);
                selectedTeamId = t.id;
                selectedMember = null;
                // Replaces anything already typed, so the box always starts from the clicked
                // team's name.
                if (nameBox != null) nameBox.m_94144_(t.name == null ? "" : t.name);
                return true;
            }
        } else if (mouseX >= membersX()) {
            S2CSyncTeamState.Team team = selectedTeam();
            if (team != null && row < team.members.size()) {
                selectedMember = team.members.get(row).uuid;
                return true;
            }
        }
        return false;
    }

    private void changeRole(TeamRole role) {
        S2CSyncTeamState.Team team = selectedTeam();
        if (team == null || selectedMember == null) {
            status = "Select a team and a member first";
            return;
        }
        NetworkHandler.sendToServer(new C2SChangeRole(selectedMember, team.id, role.name()));
        status = "Requested role " + roleLabel(role);
    }

    private void renameTeam() {
        S2CSyncTeamState.Team team = selectedTeam();
        // Trimming makes a name of only spaces count as empty, so it is never sent.
        String name = nameBox == null ? "" : nameBox.m_94155_().trim();
        if (team == null || name.isEmpty()) {
            status = "Select a team and type a name first";
            return;
        }
        NetworkHandler.sendToServer(new C2SRenameTeam(team.id, name));
        status = "Requested rename of #" + team.id + " to " + name;
    }

    private static List<S2CSyncTeamState.Team> teams() {
        S2CSyncTeamState state = ClientState.get();
        return state == null ? Collections.emptyList() : state.teams;
    }

    private S2CSyncTeamState.Team selectedTeam() {
        for (S2CSyncTeamState.Team t : teams()) {
            if (t.id == selectedTeamId) return t;
        }
        return null;
    }

    private int visibleRows() {
        // Height between the list top and the strip, less 12 pixels for the status line, in whole
        // rows: f_96544_ = 240 gives (240 - 102) / 12 = 11, and any value below 114 still gives 1.
        return Math.max(1, (f_96544_ - LIST_TOP - CONTROLS_HEIGHT - 12) / ROW_HEIGHT);
    }

    private int membersX() {
        // The member column starts at half of f_96543_ but never left of x 180: 480 gives 240, 300
        // gives 180.
        return Math.max(180, f_96543_ / 2);
    }

    private static String roleLabel(TeamRole role) {
        String n = role.name();
        // Only the first letter stays upper case, so LEADER becomes Leader; Locale.ROOT keeps the
        // result independent of the user's locale.
        return n.charAt(0) + n.substring(1).toLowerCase(java.util.Locale.ROOT);
    }
}
