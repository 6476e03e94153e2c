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

    private static final String ROLE = "ctx::VPLMCreator.MyCompany.Common Space";
    private static final String POLICY = "VPLM_SMB_Definition";

    private static final String TNRM_100 = "print bus 100.1 select type name revision majorrevision dump |";
    private static final String FIRST_MINOR_100 = "print bus 100.1 select revision firstminor dump |";
    private static final String LABEL_200 =
        "print bus 200.1 select type.kindOf name revision attribute[PLMEntity.V_Name] attribute[Title] dump |";
    private static final String STRICT = "print expression VPLMStrictLocking_Definition select value dump";
    private static final String FIRST_ON = "print expression VPLMAutoPromoteFirstMinorRev select value dump";
    private static final String NEXT_ON = "print expression VPLMAutoPromoteNextMinorRev select value dump";
    private static final String APPROVAL_400 = "eval expression (policy.state[IN_WORK].signature[Approve].approve"
        + " == context.role.role.ancestor) && (project == context.role.project) && ((organization == context.role.org)"
        + " || (!expression[VPLMStrictOrgOwnership])) on bus 400.1";
    private static final String TARGET_PRIVATE =
        "print policy VPLM_SMB_Definition select state[PRIVATE].property[autopromote_FirstMinorRev].value dump";
    private static final String BRANCHES_PRIVATE = "print policy VPLM_SMB_Definition select"
        + " state[PRIVATE].signature.branch.name state[PRIVATE].signature.name dump |";

    private static Map<String, String> answers(String... commandsAndOutputs) {
        Map<String, String> answers = new LinkedHashMap<>();
        for (int i = 0; i < commandsAndOutputs.length; i += 2) {
            answers.put(commandsAndOutputs[i], commandsAndOutputs[i + 1]);
        }
        return answers;
    }

    private static Context team(String... commandsAndOutputs) {
        return new Context("alice", ROLE, "Team", answers(commandsAndOutputs));
    }

    private static TeamSecurityServices_mxJPO program(Context context) throws Exception {
        return new TeamSecurityServices_mxJPO(context, new String[0]);
    }

    private static boolean sentStartingWith(Context context, String prefix) {
        return context.getTranscript().stream().anyMatch(line -> line.startsWith(prefix));
    }

    /** CheckChangePOV on 200.1, now in Common Space and MyCompany; only VPLMProjectAdministrator may change the space. */
    private static int changePov(Context context, String kind, String newOwner, String newSpace, String newOrg,
        String policy, String rolesOrg) throws Exception {
        return program(context).CheckChangePOV(context, new String[] {
            "200.1", kind, newOwner, newSpace, newOrg, "Common Space", "MyCompany", policy,
            "policy_VPLM_SMB_Definition,policy_VPLM_SMB_Definition_Document", "role_VPLMProjectAdministrator", rolesOrg
        });
    }

    /** The object 300.1 just created as its major revision's first minor revision, strict locking and first auto-promote on. */
    private static Map<String, String> created300() {
        return answers(STRICT, "true", FIRST_ON, "true", NEXT_ON, "false",
            "get env TYPE;", "Part", "get env NAME;", "P-300", "get env REVISION;", "A.1", "get env VAULT;", "vplm",
            "get env OBJECTID;", "300.1",
            "print bus 300.1 select majorrevision dump |", "A",
            "print bus 300.1 select revision firstminor dump |", "A.1|A.1");
    }

    /** The state PRIVATE of VPLM_SMB_Definition auto-promotes a first minor revision to IN_WORK. */
    private static Map<String, String> promoting() {
        return answers(TARGET_PRIVATE, "IN_WORK", BRANCHES_PRIVATE, "IN_WORK|FROZEN|ToInWork|ToFrozen");
    }

    @Test
    public void existInWorkRevisionFindsAnotherRevisionInWork() throws Exception {
        Context context = team(TNRM_100, "Part|P-100|A.2|A", FIRST_MINOR_100, "A.2|A.2",
            "temp query bus Part P-100 * where current == IN_WORK && id != 100.1 dump |", "Part|P-100|B.1");
        assertEquals("true", program(context).ExistInWorkRevision(context, new String[] {"100.1"}));
    }

    @Test
    public void checkChangePovRefusesAnOrganizationChangeByAnUnlistedRole() throws Exception {
        Context context = team(LABEL_200, "PLMEntity|prd-200|A.1|Bracket|");
        assertEquals(1, changePov(context, "organization", "alice", "Common Space", "OtherCo", POLICY, "role_VPLMAdmin"));
        assertTrue(context.getTranscript().contains("notice You are not allowed to change the organization of Bracket A.1."));
    }

    @Test
    public void autoLockStrictLockingReservesTheCreatedObject() throws Exception {
        Context context = new Context("alice", ROLE, "Team", created300());
        program(context).AutoLockStrictLocking(context, new String[] {"create", POLICY});
        assertTrue(context.getTranscript().contains("reserve businessobject 300.1"));
    }

    @Test
    public void loginContextApproveCheckPassesWhenTheServerApproves() throws Exception {
        Context context = team(APPROVAL_400, "TRUE");
        assertEquals(0, program(context).LoginContextApproveCheck(context, new String[] {"Approve", "400.1", "IN_WORK"}));
    }

    @Test
    public void autoPromoteRevisionApprovesTheSignatureToTheTargetAndPromotes() throws Exception {
        Context context = new Context("alice", ROLE, "Team", promoting());
        program(context).AutoPromoteRevision(context, new String[] {"create", "500.1", POLICY, "PRIVATE", "First"});
        List<String> sent = context.getTranscript();
        assertEquals(Arrays.asList("unsign businessobject 500.1 signature all",
            "approve businessobject 500.1 signature ToInWork", "promote businessobject 500.1"),
            sent.subList(sent.size() - 3, sent.size()));
    }
}
