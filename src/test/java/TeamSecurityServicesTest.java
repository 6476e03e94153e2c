/*
 * Drives the five trigger methods of TeamSecurityServices_mxJPO against a Context stub that
 * answers each command from a map and records every command it is sent. Each test builds those
 * answers, calls a method with the argument array a trigger passes, and then checks the returned
 * value or the recorded transcript. The constants hold the exact command texts the methods send,
 * because an answer is found only when the sent text matches a key once runs of blanks are folded
 * to one. The first five tests show each job succeeding, and the rest cover refusals, skips and
 * errors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import matrix.db.Context;

/** The five jobs, called as RunTrigger calls them, on the server's answers given here. */
public class TeamSecurityServicesTest {

    /**
     * Security context of almost every test context; only the no-security-context case in
     * checkChangePovSkipsUsersAndPoliciesAndNeedsASecurityContext passes an empty one.
     */
    private static final String ROLE = "ctx::VPLMCreator.MyCompany.Common Space";
    private static final String POLICY = "VPLM_SMB_Definition";

    /**
     * A print or eval command with no key here makes the stub throw MatrixException, so leaving an
     * answer out is how the error cases are built.
     */
    private static final String TNRM_100 = "print bus 100.1 select type name revision majorrevision dump |";
    private static final String FIRST_MINOR_100 = "print bus 100.1 select revision firstminor dump |";
    private static final String LABEL_200 =
        "print bus 200.1 select type.kindOf name revision attribute[PLMEntity.V_Name] attribute[Title] dump |";
    private static final String STRICT = "print expression VPLMStrictLocking_Definition select value dump";
    private static final String FIRST_ON = "print expression VPLMAutoPromoteFirstMinorRev select value dump";
    private static final String NEXT_ON = "print expression VPLMAutoPromoteNextMinorRev select value dump";
    /**
     * The pieces join with single blanks, but extra blanks would not matter either, since Context
     * folds whitespace in both the keys and the sent command.
     */
    private static final String APPROVAL_400 = "eval expression (policy.state[IN_WORK].signature[Approve].approve"
        + " == context.role.role.ancestor) && (project == context.role.project) && ((organization == context.role.org)"
        + " || (!expression[VPLMStrictOrgOwnership])) on bus 400.1";
    private static final String TARGET_PRIVATE =
        "print policy VPLM_SMB_Definition select state[PRIVATE].property[autopromote_FirstMinorRev].value dump";
    private static final String BRANCHES_PRIVATE = "print policy VPLM_SMB_Definition select"
        + " state[PRIVATE].signature.branch.name state[PRIVATE].signature.name dump |";

    /**
     * Takes command and output pairs, so an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated command keeps its last output; the map stays mutable so tests can put or remove
     * single answers afterwards.
     */
    private static Map<String, String> answers(String... commandsAndOutputs) {
        Map<String, String> answers = new LinkedHashMap<>();
        for (int i = 0; i < commandsAndOutputs.length; i += 2) {
            answers.put(commandsAndOutputs[i], commandsAndOutputs[i + 1]);
        }
        return answers;
    }

    /**
     * A context for the login user in the Team solution.
     */
    private static Context team(String... commandsAndOutputs) {
        return new Context("alice", ROLE, "Team", answers(commandsAndOutputs));
    }

    /**
     * Built with an empty argument array, the same way RunTrigger builds it.
     */
    private static TeamSecurityServices_mxJPO program(Context context) throws Exception {
        return new TeamSecurityServices_mxJPO(context, new String[0]);
    }

    /**
     * Scans the whole transcript, so tests can prove that a command of some kind was never sent.
     */
    private static boolean sentStartingWith(Context context, String prefix) {
        return context.getTranscript().stream().anyMatch(line -> line.startsWith(prefix));
    }

    private static String existInWork(Context context, String... args) throws Exception {
        return program(context).ExistInWorkRevision(context, args);
    }

    /** CheckChangePOV on 200.1, now in Common Space and MyCompany; only VPLMProjectAdministrator may change the space. */
    private static int changePov(Context context, String kind, String newOwner, String newSpace, String newOrg,
        String policy, String rolesOrg) throws Exception {
        // Arguments in order: object, kind of change, new owner, new space, new organization,
        // current space and organization, policy, the allowed policies, roles allowed to change
        // the space, and rolesOrg, the roles allowed to change the organization. The stub resolves
        // policy_VPLM_SMB_Definition to what follows its first underscore, VPLM_SMB_Definition,
        // which matches POLICY.
        return program(context).CheckChangePOV(context, new String[] {
            "200.1", kind, newOwner, newSpace, newOrg, "Common Space", "MyCompany", policy,
            "policy_VPLM_SMB_Definition,policy_VPLM_SMB_Definition_Document", "role_VPLMProjectAdministrator", rolesOrg
        });
    }

    /** The object 300.1 just created as its major revision's first minor revision, strict locking and first auto-promote on. */
    private static Map<String, String> created300() {
        // The firstminor answer A.1|A.1 puts the revision beside its first minor revision, and
        // they are equal, so the object counts as a first minor revision.
        return answers(STRICT, "true", FIRST_ON, "true", NEXT_ON, "false",
            "get env TYPE;", "Part", "get env NAME;", "P-300", "get env REVISION;", "A.1", "get env VAULT;", "vplm",
            "get env OBJECTID;", "300.1",
            "print bus 300.1 select majorrevision dump |", "A",
            "print bus 300.1 select revision firstminor dump |", "A.1|A.1");
    }

    /**
     * Returns the context rather than a result, so callers can inspect what was reserved.
     */
    private static Context lock(Map<String, String> answers, String... args) throws Exception {
        Context context = new Context("alice", ROLE, "Team", answers);
        program(context).AutoLockStrictLocking(context, args);
        return context;
    }

    /** The state PRIVATE of VPLM_SMB_Definition auto-promotes a first minor revision to IN_WORK. */
    private static Map<String, String> promoting() {
        // BRANCHES_PRIVATE lists branch names and then signature names, paired by position:
        // IN_WORK pairs with ToInWork, which is the signature approved in the next test.
        return answers(TARGET_PRIVATE, "IN_WORK", BRANCHES_PRIVATE, "FROZEN|IN_WORK|ToFrozen|ToInWork");
    }

    @Test
    public void existInWorkRevisionFindsAnotherRevisionInWork() throws Exception {
        // Revision A.2 equals its first minor A.2, so the IN_WORK query is sent, and its one row,
        // revision B.1, makes the answer "true".
        Context context = team(TNRM_100, "Part|P-100|A.2|A", FIRST_MINOR_100, "A.2|A.2",
            "temp query bus Part P-100 * where current == IN_WORK && id != 100.1 dump |", "Part|P-100|B.1");
        assertEquals("true", existInWork(context, "100.1"));
    }

    @Test
    public void checkChangePovRefusesAnOrganizationChangeByAnUnlistedRole() throws Exception {
        // The empty Title field still yields the label Bracket A.1, from V_Name and the revision.
        Context context = team(LABEL_200, "PLMEntity|prd-200|A.1|Bracket|");
        assertEquals(1, changePov(context, "organization", "alice", "Common Space", "OtherCo", POLICY, "role_VPLMAdmin"));
        assertTrue(context.getTranscript().contains("notice You are not allowed to change the organization of Bracket A.1."));
    }

    @Test
    public void autoLockStrictLockingReservesTheCreatedObject() throws Exception {
        // A created object is reserved by its id, as read from get env OBJECTID.
        assertTrue(lock(created300(), "create", POLICY).getTranscript().contains("reserve businessobject 300.1"));
    }

    @Test
    public void loginContextApproveCheckPassesWhenTheServerApproves() throws Exception {
        // The server's TRUE for the approval expression gives 0, and FALSE gives 1 in
        // loginContextApproveCheckRules.
        Context context = team(APPROVAL_400, "TRUE");
        assertEquals(0, program(context).LoginContextApproveCheck(context, new String[] {"Approve", "400.1", "IN_WORK"}));
    }

    @Test
    public void autoPromoteRevisionApprovesTheSignatureToTheTargetAndPromotes() throws Exception {
        Context context = new Context("alice", ROLE, "Team", promoting());
        program(context).AutoPromoteRevision(context, new String[] {"create", "500.1", POLICY, "PRIVATE", "First"});
        List<String> sent = context.getTranscript();
        // Only the last three commands are compared: all signatures are cleared, the signature
        // pairing with the target is approved, then the object is promoted.
        assertEquals(Arrays.asList("unsign businessobject 500.1 signature all",
            "approve businessobject 500.1 signature ToInWork", "promote businessobject 500.1"),
            sent.subList(sent.size() - 3, sent.size()));
    }

    // --------------------------------------------------------------------------------
    // The rules under the jobs
    // --------------------------------------------------------------------------------

    @Test
    public void existInWorkRevisionRules() throws Exception {
        // no other revision is IN_WORK
        assertEquals("false", existInWork(team(TNRM_100, "Part|P-100|A.2|A", FIRST_MINOR_100, "A.2|A.2"), "100.1"));
        // not the first minor revision: no IN_WORK query is sent
        Context later = team(TNRM_100, "Part|P-100|A.3|A", FIRST_MINOR_100, "A.3|A.2");
        assertEquals("false", existInWork(later, "100.1"));
        assertFalse(sentStartingWith(later, "temp query"));
        // an unknown object, an empty field in the answer, no argument
        assertEquals("error", existInWork(team(), "100.1"));
        // An empty name field in the type, name, revision answer is also reported as "error".
        assertEquals("error", existInWork(team(TNRM_100, "Part||A.2|A", FIRST_MINOR_100, "A.2|A.2"), "100.1"));
        // Calling with no argument at all returns "error" too.
        assertEquals("error", existInWork(team()));
    }

    @Test
    public void checkChangePovSkipsUsersAndPoliciesAndNeedsASecurityContext() throws Exception {
        Map<String, String> none = answers();
        // The User Agent user gets 0 although the role list lacks VPLMCreator.
        assertEquals(0, changePov(new Context("User Agent", ROLE, "Team", none), "organization", "alice",
            "Common Space", "OtherCo", POLICY, "role_VPLMAdmin"));
        // A person whose system flag answers TRUE is let through the same way.
        assertEquals(0, changePov(team("list person alice select system dump;", "TRUE"), "organization", "alice",
            "Common Space", "OtherCo", POLICY, "role_VPLMAdmin"));
        // Other_Policy is not in the allowed policy list, so the check returns 0.
        assertEquals(0, changePov(team(), "organization", "alice", "Common Space", "OtherCo", "Other_Policy",
            "role_VPLMAdmin"));
        // no security context
        assertEquals(1, changePov(new Context("alice", "", "Team", none), "organization", "alice", "Common Space",
            "OtherCo", POLICY, "role_VPLMCreator"));
    }

    @Test
    public void checkChangePovOrganizationAndCollaborativeSpace() throws Exception {
        assertEquals(0, changePov(team(), "organization", "alice", "Common Space", "OtherCo", POLICY,
            "role_VPLMAdmin,role_VPLMCreator"));
        // an empty entry grants nothing
        assertEquals(1, changePov(team(), "organization", "alice", "Common Space", "OtherCo", POLICY, "role_VPLMAdmin,"));
        // VPLMCreator may not change the collaborative space
        Context space = team(LABEL_200, "PLMEntity|prd-200|A.1|Bracket|");
        // The space change is refused because the space list holds only
        // role_VPLMProjectAdministrator.
        assertEquals(1, changePov(space, "project", "alice", "Other Space", "MyCompany", POLICY, "role_VPLMCreator"));
        assertTrue(space.getTranscript().contains("notice You are not allowed to change the collaborative space of Bracket A.1."));
    }

    /** bob has one security context: role VPLMAuthor, whose ancestor VPLMEditor has create access. */
    private static Context newOwnerBob(String org, String strict) {
        // The org argument sets the organization of the one assignment, and strict answers the
        // VPLMStrictOrgOwnership flag. Create access is asked per ancestor: VPLMViewer answers
        // false and VPLMEditor true, so the role qualifies through VPLMEditor.
        return team("print expression VPLMStrictOrgOwnership select value dump", strict,
            "print person bob select assignment[ctx::*].role assignment[ctx::*].project assignment[ctx::*].org dump |",
            "VPLMAuthor|Common Space|" + org,
            "print role VPLMAuthor select ancestor dump |", "VPLMViewer|VPLMEditor",
            "eval expression policy.state.user[VPLMViewer].access ~~ *create* on bus 200.1 dump", "false",
            "eval expression policy.state.user[VPLMEditor].access ~~ *create* on bus 200.1 dump", "true",
            LABEL_200, "PLMEntity|prd-200|A.1|Bracket|");
    }

    @Test
    public void checkChangePovOwner() throws Exception {
        // The assignment matches both space and organization, so the owner change passes.
        assertEquals(0, changePov(newOwnerBob("MyCompany", "true"), "owner", "bob", "Common Space", "MyCompany", POLICY, ""));
        Context strict = newOwnerBob("OtherCo", "true");
        // With strict ownership on, an assignment in OtherCo does not match MyCompany.
        assertEquals(1, changePov(strict, "owner", "bob", "Common Space", "MyCompany", POLICY, ""));
        assertTrue(strict.getTranscript().contains(
            "notice bob has no security context in collaborative space Common Space and organization MyCompany to author Bracket A.1."));
        // With strict ownership off, the organization mismatch is ignored and only the space must
        // match.
        assertEquals(0, changePov(newOwnerBob("OtherCo", "false"), "owner", "bob", "Common Space", "MyCompany", POLICY, ""));
        // the owner change also moves the object to Other Space, where bob has no context
        assertEquals(1, changePov(newOwnerBob("MyCompany", "false"), "owner", "bob", "Other Space", "MyCompany", POLICY, ""));
    }

    @Test
    public void checkChangePovNoticeLabel() throws Exception {
        // A non-empty Title, Drawing, is used in place of V_Name.
        Context title = team(LABEL_200, "Document|doc-200|B.2|Bracket|Drawing");
        changePov(title, "organization", "alice", "Common Space", "OtherCo", POLICY, "");
        assertTrue(title.getTranscript().contains("notice You are not allowed to change the organization of Drawing B.2."));
        // With both Title and V_Name empty, the name doc-200 is used.
        Context name = team(LABEL_200, "Document|doc-200|B.2||");
        changePov(name, "organization", "alice", "Common Space", "OtherCo", POLICY, "");
        assertTrue(name.getTranscript().contains("notice You are not allowed to change the organization of doc-200 B.2."));
    }

    @Test
    public void autoLockStrictLockingReservesACopyOrRevisionByTypeNameRevisionAndVault() throws Exception {
        // a copy of an object that has another minor revision, auto-promote of the next one on
        Map<String, String> copy = answers(STRICT, "true", FIRST_ON, "false", NEXT_ON, "true",
            "get env TYPE;", "Part", "get env NEWNAME;", "P-301", "get env NEWREV;", "B.1", "get env NEWVAULT;", "vplm",
            "print bus Part P-301 B.1 select majorrevision dump |", "B",
            "temp query bus Part P-301 * where majorrevision == \"B\" && revision != \"B.1\" dump |", "Part|P-301|B.2");
        // On copy, the name, revision and vault come from NEWNAME, NEWREV and NEWVAULT, and the
        // object is reserved by type, name, revision and vault. The query finds another minor
        // revision, B.2, and next-minor auto-promote is on.
        assertTrue(lock(copy, "copy", POLICY).getTranscript().contains("reserve businessobject Part P-301 B.1 in vplm"));
        // a revision with no other minor revision, auto-promote of the first one on
        Map<String, String> revision = answers(STRICT, "true", FIRST_ON, "true", NEXT_ON, "false",
            "get env TYPE;", "Part", "get env NAME;", "P-302", "get env NEWREV;", "C.1", "get env VAULT;", "vplm",
            "print bus Part P-302 C.1 select majorrevision dump |", "C");
        // The second allowed policy is accepted as well.
        assertTrue(lock(revision, "revision", "VPLM_SMB_Definition_Document").getTranscript()
            .contains("reserve businessobject Part P-302 C.1 in vplm"));
    }

    @Test
    public void autoLockStrictLockingReservesNothingOtherwise() throws Exception {
        // Four variants of the created object, each changing one answer: strict locking off; its
        // print left unanswered, so it throws; get env VAULT unanswered, so it gives ""; and
        // first-minor auto-promote off.
        Map<String, String> off = created300();
        off.put(STRICT, "false");
        Map<String, String> unreadable = created300();
        unreadable.remove(STRICT);
        Map<String, String> noVault = created300();
        noVault.remove("get env VAULT;");
        Map<String, String> firstOff = created300();
        firstOff.put(FIRST_ON, "false");
        for (Map<String, String> answers : Arrays.asList(off, unreadable, noVault, firstOff)) {
            assertFalse(sentStartingWith(lock(answers, "create", POLICY), "reserve"));
        }
        // Nothing is reserved for a policy outside the two allowed ones, or for an event other
        // than create, copy or revision.
        assertFalse(sentStartingWith(lock(created300(), "create", "Other_Policy"), "reserve"));
        assertFalse(sentStartingWith(lock(created300(), "delete", POLICY), "reserve"));
    }

    @Test
    public void loginContextApproveCheckRules() throws Exception {
        String[] args = {"Approve", "400.1", "IN_WORK"};
        Context refused = team(APPROVAL_400, "FALSE");
        assertEquals(1, program(refused).LoginContextApproveCheck(refused, args));
        // An unanswered eval throws, and the method refuses with 1.
        Context failed = team();
        assertEquals(1, program(failed).LoginContextApproveCheck(failed, args));
        // User Agent passes with no answers at all.
        Context agent = new Context("User Agent", ROLE, "Team", answers());
        assertEquals(0, program(agent).LoginContextApproveCheck(agent, args));
    }

    /**
     * Counts a run as promoted if either an approve or a promote command was sent, so a half-done
     * promotion also fails the assertFalse checks.
     */
    private static boolean promoted(String solution, Map<String, String> answers, String... args) throws Exception {
        Context context = new Context("alice", ROLE, solution, answers);
        program(context).AutoPromoteRevision(context, args);
        return sentStartingWith(context, "approve") || sentStartingWith(context, "promote");
    }

    @Test
    public void autoPromoteRevisionRules() throws Exception {
        String[] create = {"create", "500.1", POLICY, "PRIVATE", "First"};
        // A login solution other than Team leads to no promotion.
        assertFalse(promoted("Other", promoting(), create));
        Map<String, String> noTarget = promoting();
        // An empty target state for PRIVATE stops the promotion.
        noTarget.put(TARGET_PRIVATE, "");
        assertFalse(promoted("Team", noTarget, create));
        Map<String, String> noBranch = promoting();
        // RELEASED is not among the branch names FROZEN and IN_WORK, so no signature pairs with
        // it.
        noBranch.put(TARGET_PRIVATE, "RELEASED");
        assertFalse(promoted("Team", noBranch, create));
        // Without the fifth argument, First, nothing is promoted.
        assertFalse(promoted("Team", promoting(), "create", "500.1", POLICY, "PRIVATE"));
        // on a revision or copy event the current state is read from the object
        Map<String, String> current = promoting();
        // With an empty state argument on a revision event, the state comes from the current
        // answer, PRIVATE here.
        current.put("print bus 500.1 select current dump", "PRIVATE");
        assertTrue(promoted("Team", current, "revision", "500.1", POLICY, "", "First"));
        // The stub turns getGlobalRPEValue into get env global IPMLCommandName; NewVersion there
        // stops a copy from being promoted.
        current.put("get env global IPMLCommandName", "NewVersion");
        assertFalse(promoted("Team", current, "copy", "500.1", POLICY, "", "First"));
    }
}
