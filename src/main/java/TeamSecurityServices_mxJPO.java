import com.dassault_systemes.plmsolution.SolutionServices;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Team Security Services
 * 
 */
public class TeamSecurityServices_mxJPO {

    // --------------------------------------------------------------------------------
    // Properties
    // --------------------------------------------------------------------------------

    private static final XLogger _log =
        XLoggerFactory.getXLogger(TeamSecurityServices_mxJPO.class);

    /**
     * This is compared case-insensitively with the context user to bypass checks.
     */
    public static final String STR_USER_UA = "User Agent";

    /**
     * Used as the select on a person; the dump reads TRUE for a system-privileged user.
     */
    public static final String STR_USER_SYS = "system";

    public static final String STR_KINDOFOWNER_PRJ = "project";

    public static final String STR_KINDOFOWNER_ORG = "organization";

    // --------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------

    /**
     * Constructor (required or not by Java). <br>
     * 
     * @param context
     * @param args
     * @throws Exception
     */
    public TeamSecurityServices_mxJPO(Context context, String[] args) throws Exception {

    }

    // --------------------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------------------

    /**
     * Check if exists already an InWork revision.<br>
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - objectId : Id of the object
     * @return "true" if another InWork revision exists, "false" if not, "error" on failure
     * @throws Exception
     */
    public String ExistInWorkRevision(Context context, String[] args) throws Exception {
        // The method has three outcomes: "true", "false", or "error" when a MatrixException
        // occurs, including one rethrown by ExistMinorRevision. Other exception types propagate to
        // the caller.
        String strReturnMode = "false";

        try {
            // check args
            if (args == null || args.length < 1) {
                throw new MatrixException("ERROR: Illegal Argument");
            }

            // check args
            String objectId = args[0];
            // ObjectId
            _log.debug("ExistInWorkRevision - ObjID = {}", objectId);

            // build mql command
            String smartSelectType = "type";
            String smartSelectName = "name";
            String smartSelectRevision = "revision";
            String smartSelectMajorRevision = "majorrevision";
            String cmdQueryType = "print bus $1 select $2 $3 $4 $5 dump $6";
            String delimiter = "|";
            // String.split takes a regular expression, so the pipe delimiter has to be escaped.
            String[] arrQueryType =
                MqlUtil.mqlCommand(context, cmdQueryType, new String[] {
                    objectId, //
                    smartSelectType, //
                    smartSelectName, //
                    smartSelectRevision, //
                    smartSelectMajorRevision, //
                    delimiter
                 }).trim().split("\\|");
            String type = arrQueryType[0];
            String name = arrQueryType[1];
            String revision = arrQueryType[2];
            String majorrev = arrQueryType[3];

            _log.debug("ExistInWorkRevision - Type   = {}", type);
            _log.debug("ExistInWorkRevision - Name   = {}", name);
            _log.debug("ExistInWorkRevision - Rev    = {}", revision);
            _log.debug("ExistInWorkRevision - MajRev = {}", majorrev);

            // make sure type, name, revision and major revision are non empty
            if (type.equals("") || name.equals("") || revision.equals("") || majorrev.equals("")) {
                throw new MatrixException("ERROR: Unexpected returned query result");
            }

            // no check when the current BO is not the first minor revision
            if (ExistMinorRevision(context, objectId)) {
                return strReturnMode;
            }

            // Validate StrictVersioning
            // "*" as the revision matches every revision of the same type and name.
            String smartRev = "*"; 
            String cmdQueryInWorkRevExist = "temp query bus $1 $2 $3 where $4 dump $5";

            // The object's own id is excluded so that it does not count against itself when it is
            // IN_WORK.
            String where = "current == IN_WORK && id != " + objectId;
            String strQueryInWorkRevExist =
                MqlUtil.mqlCommand(context, cmdQueryInWorkRevExist, new String[] {
                    type, //
                    name, //
                    smartRev, //
                    where, //
                    delimiter
                 }).trim();

            // Any non-empty dump means at least one other revision is IN_WORK.
            if (strQueryInWorkRevExist.length() != 0) {
                _log.debug("ExistInWorkRevision - ERROR : [No access due to StrictVersioning]");
                strReturnMode = "true";
            } else {
                _log.debug("ExistInWorkRevision : [No InWork revision exists]");
            }
        } catch (MatrixException e) {
            _log.catching(e);
            strReturnMode = "error";
        }

        return strReturnMode;
    }

    /**
     * change POV verification.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - objectId
     *            1 - kindOfOwner
     *            2 - newowner
     *            3 - newaltowner2 (new collaborative space)
     *            4 - newaltowner1 (new organization)
     *            5 - altowner2 (previous collaborative space)
     *            6 - altowner1 (previous organization)
     *            7 - policy
     *            8 - policies under control
     *            9 - roles allowed to change the collaborative space
     *            10 - roles allowed to change the organization
     * @return 0 : Access is granted
     *         1 : Access is denied
     */
    public int CheckChangePOV(Context context, String[] args) throws Exception {
        int iReturnMode = 0;
        // Only MatrixException is turned into a denial here. Other exceptions propagate to the
        // caller.
        try {
            // Input mapping
            String objectId = args[0];
            String kindOfOwner = args[1];
            String newOwner = args[2];
            String newAltowner2 = args[3];
            String newAltowner1 = args[4];
            String altowner2 = args[5];
            String altowner1 = args[6];
            String policy = args[7];
            String policies = args[8];
            String rolesCanChangePrj = args[9];
            String rolesCanChangeOrg = args[10];

            _log.debug("CheckChangePOV - ObjID             = {}", objectId);
            _log.debug("CheckChangePOV - KindOfOwner       = {}", kindOfOwner);
            _log.debug("CheckChangePOV - NewOwner          = {}", newOwner);
            _log.debug("CheckChangePOV - NewAltowner2      = {}", newAltowner2);
            _log.debug("CheckChangePOV - NewAltowner1      = {}", newAltowner1);
            _log.debug("CheckChangePOV - Altowner2         = {}", altowner2);
            _log.debug("CheckChangePOV - Altowner1         = {}", altowner1);
            _log.debug("CheckChangePOV - Policy            = {}", policy);
            _log.debug("CheckChangePOV - Policies          = {}", policies);
            _log.debug("CheckChangePOV - RolesCanChangePrj = {}", rolesCanChangePrj);
            _log.debug("CheckChangePOV - RolesCanChangeOrg = {}", rolesCanChangeOrg);
            _log.debug("CheckChangePOV - Active Role       = {}", context.getRole());
            _log.debug("CheckChangePOV - User              = {}", context.getUser());

            // A missing security context or user denies the change with 1 rather than letting it
            // through.
            String sContext = context.getRole();

            if (null == sContext || "".equals(sContext)) {
                _log.debug("CheckChangePOV - Internal ERROR: No security context found");
                return 1;
            }

            String sUser = context.getUser();

            if (null == sUser || "".equals(sUser)) {
                _log.debug("CheckChangePOV - Internal ERROR: No user found");
                return 1;
            }

            // If the active login user is User Agent --> there is no check for the trigger
            if (isUserAgentOrSystem(context)) {
                return 0;
            }

            // Take into account only the listed policies
            boolean okPolicy = false;
            // policies holds comma-separated symbolic names. Each one is resolved with
            // getSchemaProperty and compared with the object's actual policy name. Content under
            // any other policy is not controlled and gets 0.
            StringList list = FrameworkUtil.split(policies, ",");
            for (int i = 0; i < list.size(); i++) {
                String policyTmp =
                    PropertyUtil.getSchemaProperty(context, list.get(i).toString().trim());
                _log.debug("CheckChangePOV - Policy: {} - {}", list.get(i).toString().trim(), policyTmp);

                if (policy.equals(policyTmp)) {
                    okPolicy = true;
                    break;
                }
            }

            if (!okPolicy) {
                _log.debug("CheckChangePOV - No control on content governed by policy {}", policy);
                return 0;
            }

            // ORGANIZATION
            if (STR_KINDOFOWNER_ORG.equalsIgnoreCase(kindOfOwner)) {
                // Only a change of organization is controlled. When it stays the same the method
                // falls through and returns 0.
                if (!newAltowner1.equals(altowner1)) {
                    boolean okRole1 = false;
                    StringList vplmListOrg = FrameworkUtil.split(rolesCanChangeOrg, ",");
                    for (int i = 0; i < vplmListOrg.size(); i++) {
                        String roleTmp =
                            PropertyUtil.getSchemaProperty(context, vplmListOrg.get(i).toString().trim());
                        _log.debug("CheckChangePOV - RoleOrg: {} - {}", vplmListOrg.get(i).toString().trim(), roleTmp);

                        // indexOf is a substring test on the active security context string. An
                        // empty role name would be found at index 0 in any string, so it is
                        // excluded explicitly to keep an empty entry from granting the change.
                        if (sContext.indexOf(roleTmp) != -1 && !"".equals(roleTmp)) {
                            okRole1 = true;
                            break;
                        }
                    }

                    if (okRole1) {
                        return 0;
                    } else {
                        _log.debug("CheckChangePOV - ERROR : [Login user is not allowed to change the organization ownership]");
                        SendNotice(
                            context,
                            objectId,
                            "OOTBParameterization.CheckChangePOV.Notice.NewOrganization");

                        return 1;
                    }
                }
            }

            // COLLABORATIVE SPACE
            else if (STR_KINDOFOWNER_PRJ.equalsIgnoreCase(kindOfOwner)) {
                // Only a change of collaborative space is controlled. When it stays the same the
                // method falls through and returns 0.
                if (!newAltowner2.equals(altowner2)) {
                    boolean okRole2 = false;
                    StringList vplmListPrj = FrameworkUtil.split(rolesCanChangePrj, ",");
                    for (int i = 0; i < vplmListPrj.size(); i++) {
                        String roleTmp =
                            PropertyUtil.getSchemaProperty(context, vplmListPrj.get(i).toString().trim());
                        _log.debug("CheckChangePOV - RolePrj: {} - {}", vplmListPrj.get(i).toString().trim(), roleTmp);

                        if (sContext.indexOf(roleTmp) != -1 && !"".equals(roleTmp)) {
                            okRole2 = true;
                            break;
                        }
                    }

                    if (okRole2) {
                        return 0;
                    } else {
                        _log.debug("CheckChangePOV - ERROR : [Login user is not allowed to change the collaborative space ownership]");
                        SendNotice(
                            context,
                            objectId,
                            "OOTBParameterization.CheckChangePOV.Notice.NewProject");

                        return 1;
                    }
                }
            }

            // OWNER
            else {
                // Check the new owner
                String vplmStrictOrgOwnership =
                    PropertyUtil.getSchemaProperty(context, "expression_VPLMStrictOrgOwnership");
                String valStrictOrg =
                    MqlUtil.mqlCommand(context, "print expression $1 select $2 dump", new String[] {
                        vplmStrictOrgOwnership, "value"
                    });
                String contextsDump =
                    MqlUtil.mqlCommand(context, "print person $1 select $2 $3 $4 dump $5", new String[] {
                        newOwner, //
                        "assignment[ctx::*].role", //
                        "assignment[ctx::*].project", //
                        "assignment[ctx::*].org",
                        "|"
                     });

                // A context of the new owner qualifies when its project equals newAltowner2. If the
                // strict organization expression reads "true", its organization must also equal
                // newAltowner1; if it reads "false", the project alone counts. With any other value
                // no context qualifies and the change is refused.
                boolean okContext = false;
                String roleCtx = null;
                String orgCtx = null;
                String projCtx = null;
                StringList contexts = FrameworkUtil.split(contextsDump, "|");
                // The dump lists every role, then every project, then every organization, one per
                // assignment. Assignment i is therefore found at i, i + len and i + 2 * len.
                // Example: two assignments give r1|r2|p1|p2|o1|o2, len = 2, and i = 0 reads r1, p1
                // and o1. Integer division ignores trailing fields that do not complete a triple.
                int lenContexts = contexts.size() / 3;
                for (int i = 0; i < lenContexts; i++) {
                    if (okContext) {
                        break;
                    }

                    roleCtx = contexts.get(i).toString().trim();
                    projCtx = contexts.get(i + lenContexts).toString().trim();
                    orgCtx = contexts.get(i + lenContexts * 2).toString().trim();

                    _log.debug("CheckChangePOV - CtxRol[{}] = {}", i, roleCtx);
                    _log.debug("CheckChangePOV - CtxPrj[{}] = {}", i, projCtx);
                    _log.debug("CheckChangePOV - CtxOrg[{}] = {}", i, orgCtx);

                    // Check if the new owner can author the content
                    if ((projCtx.equals(newAltowner2) && orgCtx.equals(newAltowner1) && ("true".equalsIgnoreCase(valStrictOrg))) || ((projCtx.equals(newAltowner2) && "false".equalsIgnoreCase(valStrictOrg)))) {
                        // Check if the new owner has a security context with a role that can create the bus (to check the ACL)
                        StringList listRole = FrameworkUtil.split(MqlUtil.mqlCommand(context, "print role $1 select $2 dump $3", new String[] {
                            roleCtx, "ancestor", "|"
                        }), "|");
                        // The assignment's role and each of its ancestors are tried in turn. The
                        // first one whose policy access, evaluated on the object, matches *create*
                        // accepts the new owner. okContext is tested at the top of both loops, so
                        // the first match ends the whole search.
                        for (int a = 0; a < listRole.size(); a++) {
                            if (okContext) {
                                break;
                            }

                            String strRole = listRole.get(a).toString().trim();

                            _log.debug("CheckChangePOV - Check access for {} role", strRole);
                            String strRoleRes =
                                MqlUtil.mqlCommand(
                                    context,
                                    false,
                                    false,
                                    "eval expression $1 on bus $2 dump",
                                    true,
                                    new String[] {
                                        "policy.state.user[" + strRole + "].access ~~ *create*",
                                        objectId
                                     }).trim();

                            if ("true".equalsIgnoreCase(strRoleRes)) {
                                okContext = true;
                            }
                        }
                    }
                }

                // No qualifying context was found, so the change is denied and the user is sent a
                // notice naming the new owner, collaborative space and organization.
                if (okContext) {
                    return 0;
                } else {
                    _log.debug("CheckChangePOV - ERROR: [{} has no proper security context in collaborative space {} and in organization {} to author the content",
                        newOwner, newAltowner2, newAltowner1);
                    SendNotice(
                        context,
                        objectId,
                        "OOTBParameterization.CheckChangePOV.Notice.NewOwner",
                        new String[] {
                            newOwner, newAltowner2, newAltowner1
                         });

                    return 1;
                }
            }

        } catch (MatrixException e) {
            _log.catching(e);
            e.printStackTrace(System.out);
            iReturnMode = 1;
        }

        return iReturnMode;
    }

    /**
     * Auto Lock of new content for strict Locking.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - event : trigger event
     *            1 - policy : business object policy
     */
    public void AutoLockStrictLocking(Context context, String[] args) throws Exception {
        // MatrixExceptions raised below, including the argument and event errors, are only logged.
        // The method does not signal failure for them.
        try {
            // check args
            if (args == null || args.length < 2) {
                throw new MatrixException("ERROR : Illegal Argument");
            }

            // check args
            String event = args[0];
            String policy = args[1];

            _log.debug("AutoLockStrictLocking - Event = {}", event);
            _log.debug("AutoLockStrictLocking - Policy = {}", policy);

            String userName = context.getUser();

            _log.debug("AutoLockStrictLocking - User = {}", userName);

            // If the active login user is User Agent or User Agent like the trigger exits with no error
            if (userName.equalsIgnoreCase(STR_USER_UA)) {
                return;
            }
            // The "system" select on a person dumps TRUE for a system-privileged user. Such users
            // are skipped in the same way as User Agent.
            if (MqlUtil.mqlCommand(context, "list person $1 select $2 dump;", new String[] {
                userName, STR_USER_SYS
            }).equalsIgnoreCase("TRUE")) {
                return;
            }

            // only the strict locking policies are handled
            if (("VPLM_SMB_Definition".equals(policy)) || ("VPLM_SMB_Definition_Document".equals(policy))) {
                int status = IsStrictLockingActive(context);
                // 1 means strict locking is on and 0 means nothing is done. -1 is turned into an
                // error below.
                if (status == 1) {
                    String type = "";
                    String name = "";
                    String revision = "";
                    String vault = "";
                    String id = "";

                    // manage the new object
                    if (event.equalsIgnoreCase("create")) {
                        type = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "TYPE"
                        });
                        name = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "NAME"
                        });
                        revision = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "REVISION"
                        });
                        vault = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "VAULT"
                        });
                        id = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "OBJECTID"
                        });
                    }

                    // manage the newly checked in object during revise
                    else if (event.equalsIgnoreCase("majorrevision") || event.equalsIgnoreCase("revision")) {
                        type = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "TYPE"
                        });
                        name = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "NAME"
                        });
                        revision = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "NEWREV"
                        });
                        vault = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "VAULT"
                        });
                    }

                    // manage the newly copied object during copy
                    else if (event.equalsIgnoreCase("copy")) {
                        type = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "TYPE"
                        });
                        name = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "NEWNAME"
                        });
                        revision = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "NEWREV"
                        });
                        vault = MqlUtil.mqlCommand(context, "get env $1;", new String[] {
                            "NEWVAULT"
                        });
                    }

                    // Bad event to management
                    else {
                        throw new MatrixException("ERROR: Unhandled trigger event");
                    }

                    _log.debug("AutoLockStrictLocking - Type = {}", type);
                    _log.debug("AutoLockStrictLocking - Name = {}", name);
                    _log.debug("AutoLockStrictLocking - Rev  = {}", revision);
                    _log.debug("AutoLockStrictLocking - Vlt  = {}", vault);
                    _log.debug("AutoLockStrictLocking - Id   = {}", id);

                    // check BO object data
                    if (type.equals("") || name.equals("") || revision.equals("") || vault.equals("")) {
                        throw new MatrixException("ERROR: Incomplete BO definition");
                    }

                    // get the latest major revision
                    String majRev = "";
                    if (event.equalsIgnoreCase("create")) {
                        majRev = GetMajorRev(context, id);
                    } else {
                        majRev = GetMajorRev(context, type, name, revision);
                    }

                    if (majRev.equals("")) {
                        throw new MatrixException("ERROR: Empty major revision");
                    }

                    boolean minorRevExists = false;
                    boolean autoPromote = false;

                    // check if there are already some minor revision(s) of the latest major revision
                    if (event.equalsIgnoreCase("create")) {
                        minorRevExists = ExistMinorRevision(context, id); // check including latest major revision
                    } else {
                        minorRevExists = ExistMinorRevision(context, type, name, revision, majRev);
                    }

                    boolean autoPromoteFirstRev = IsAutoPromoteActive(context, "First");
                    boolean autoPromoteNextRev = IsAutoPromoteActive(context, "Next");

                    // depending on trigger event and context
                    if (event.equalsIgnoreCase("create")) {
                        // Creation of a new major revision of an object as the latest major revision exists
                        if (minorRevExists) {
                            if (autoPromoteNextRev) {
                                // a new minor revision will be created and autopromoted
                                autoPromote = true;
                            }
                        }
                        // Creation of an object (i.e. its latest major revision)
                        else {
                            if (autoPromoteFirstRev) {
                                // automatic creation of 1st BO minor revision with liflecycle applied + pink locked BO
                                autoPromote = true;
                            }
                        }
                    } else if (event.equalsIgnoreCase("majorrevision") || event.equalsIgnoreCase("revision") || event.equalsIgnoreCase("copy")) {
                        // Automatic major revision of an object which already has a minor revision.
                        if (minorRevExists) {
                            if (autoPromoteNextRev) {
                                // a new minor revision will be created and autopromoted
                                autoPromote = true;
                            }
                        }
                        // Automatic major revision or copy of an object which has no minor revision
                        else {
                            if (autoPromoteFirstRev) {
                                // automatic creation of 1st BO minor revision with liflecycle applied + pink locked BO
                                autoPromote = true;
                            }
                        }
                    }

                    // The new object is reserved so that it stays locked. update is called after
                    // reserve and before close.
                    if (autoPromote) {
                        // Lock the newly created object to qualify it as sofar pink content
                        BusinessObject bo = null;
                        if (event.equalsIgnoreCase("create")) {
                            bo = new BusinessObject(id);
                        } else {
                            bo = new BusinessObject(type, name, revision, vault);
                        }

                        if (bo != null) {
                            bo.open(context);
                            bo.reserve(context, "");
                            bo.update(context);
                            bo.close(context);
                        }
                    }
                } else if (status == -1) {
                    throw new MatrixException("ERROR : while retrieving StrictLocking expression value");
                }
            }

        } catch (MatrixException e) {
            _log.catching(e);
        }
    }

    /**
     * To promote a business object if the administrator has not deactivated the auto-promote
     * Mapping of the input arguments
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param obj_id
     *            BusinessObject id
     * @param transition
     *            signature transition name
     */
    private void AutoPromoteMinorRev(Context context, String obj_id, String transition) {
        // A MatrixException at any step skips the later steps and is only logged.
        try {
            boolean inputTrans = false;
            boolean outputTrans = true;
            boolean errorTrans = true;

            // remove all associated signatures
            _log.debug("AutoPromoteMinorRev - Unsign signature ...");
            // All signatures are cleared first, so the only approved one is the signature for the
            // chosen transition.
            MqlUtil.mqlCommand(context, inputTrans, outputTrans, "unsign businessobject $1 signature $2", errorTrans,
                new String[] {
                    obj_id, "all"
                });

            // Approve the valid signature
            _log.debug("AutoPromoteMinorRev - Approve signature ...");
            String cmdApproveSign = "approve businessobject $1 signature $2";
            MqlUtil.mqlCommand(context, inputTrans, outputTrans, cmdApproveSign, errorTrans, new String[] {
                obj_id, transition
            });

            // Promote the corresponding object
            _log.debug("AutoPromoteMinorRev - Promote BO ...");
            // Promote comes last, so the approved signature is already in place when the state
            // changes.
            MqlUtil.mqlCommand(context, inputTrans, outputTrans, "promote businessobject $1", errorTrans, new String[] {
                obj_id
            });
        } catch (MatrixException e) {
            _log.catching(e);
        }
    }

    /**
     * Checking the security context of the logged user to skip the auto promote.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @return true if autopromote should be skipped
     */
    private boolean SkipAutoPromote(Context context) {
        // The method returns true, meaning skip, for User Agent, for system users, for any login
        // solution other than Team, and on any exception. Auto-promotion therefore runs only when
        // every check succeeds.
        try {
            // Skip the check with User Agent
            if (context.getUser().equalsIgnoreCase(STR_USER_UA)) {
                _log.debug("WARNING : User Agent is the current user");
                return true;
            }

            // Skip the check with system privileged users
            if (MqlUtil.mqlCommand(context, "list person $1 select $2 dump;", new String[] {
                context.getUser(), STR_USER_SYS
            }).equalsIgnoreCase("TRUE")) {
                _log.debug("WARNING : Current user has System privileges");
                return true;
            }

            // Get the right solution in Team
            String queryRightSolution =
                SolutionServices.getService(context).getSolutionAndFamilyFromContext(context).getSolutionName();

            if (queryRightSolution.equalsIgnoreCase("Team")) {
                return false;
            }

            _log.debug("WARNING : Login solution == {}", queryRightSolution);
            return true;
        } catch (Exception e) {
            _log.catching(e);
            return true;
        }
    }

    /**
     * return the status value of the StrictLocking expression.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @return 0 if the expression is false
     *         1 if the expression is true
     *         -1 if issues occur with the expression
     */
    private int IsStrictLockingActive(Context context) {
        // The value is trimmed and compared case-insensitively. Anything other than true or false,
        // and any MQL failure, gives -1, so callers can tell a broken setting from one that is
        // off.
        try {
            MQLCommand cmd = new MQLCommand();
            String vplmStrictLocking = "VPLMStrictLocking_Definition";
            String valSL = "";

            // Get activation status of the strict locking expression
            cmd.executeCommand(context, "print expression $1 select $2 dump", new String[] {
                vplmStrictLocking, "value"
            });
            valSL = cmd.getResult().trim();
            if (valSL.equalsIgnoreCase("true")) {
                return 1;
            } else if (valSL.equalsIgnoreCase("false")) {
                return 0;
            }
            throw new MatrixException("ERROR : Unsupported expression value: " + vplmStrictLocking + " = " + valSL);
        } catch (MatrixException e) {
            _log.catching(e);
            return -1;
        }
    }

    /**
     * return the status of the auto-promotion value for the first and later revisions.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param kind
     *            Explains which promote value should be checked
     *            1:First
     *            2:Next
     * @return true if autopromote is activated
     */
    private boolean IsAutoPromoteActive(Context context, String kind) {
        // kind is matched case-insensitively against First and Next. Unsupported values and query
        // failures both give false, so auto-promotion stays off unless the expression reads true.
        try {
            MQLCommand cmd = new MQLCommand();
            String vplmAutoPromote = "";

            // Check the auto-promote on first minor revision
            if (kind.equalsIgnoreCase("First")) {
                vplmAutoPromote = "VPLMAutoPromoteFirstMinorRev";
            } else if (kind.equalsIgnoreCase("Next")) {
                vplmAutoPromote = "VPLMAutoPromoteNextMinorRev";
            }

            String valAP = "";
            cmd.executeCommand(context, "print expression $1 select $2 dump", new String[] {
                vplmAutoPromote, "value"
            });
            valAP = cmd.getResult().trim();
            if (valAP.equalsIgnoreCase("true")) {
                return true;
            } else if (valAP.equalsIgnoreCase("false")) {
                return false;
            }
            throw new MatrixException("ERROR : Unsupported expression value: " + vplmAutoPromote + " = " + valAP);
        } catch (MatrixException e) {
            _log.catching(e);
            return false;
        }
    }

    /**
     * Returns the major revision
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param type
     *            business object type
     * @param name
     *            business object name
     * @param rev
     *            business object revision
     * @return business object major revision
     */
    private String GetMajorRev(Context context, String type, String name, String rev) {
        // Returns "" on failure. AutoLockStrictLocking treats an empty major revision as an error.
        try {
            return MqlUtil.mqlCommand(context, "print bus $1 $2 $3 select  $4 dump $5", new String[] {
                type, name, rev, "majorrevision", "|"
            }).trim();
        } catch (MatrixException e) {
            _log.catching(e);
            return "";
        }
    }

    /**
     * Returns the major revision
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param objectId
     *            business object objectid
     * @return business object major revision
     */
    private String GetMajorRev(Context context, String objectId) {
        try {
            return MqlUtil.mqlCommand(context, "print bus $1 select $2 dump $3", new String[] {
                objectId, "majorrevision", "|"
            }).trim();
        } catch (MatrixException e) {
            _log.catching(e);
            return "";
        }
    }

    /**
     * returns TRUE if the current revision is not the only minor revision
     * otherwise returns FALSE
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param type
     *            business object type
     * @param name
     *            business object name
     * @param revision
     *            business object revision
     * @param majRev
     *            business object major revision
     * @return business object with some minor revision
     */
    private boolean ExistMinorRevision(Context context, String type, String name, String revision, String majRev) throws Exception {
        try {
            String smartRev = "*";
            String delimiter = "|";

            // query the business object to check if there are already some minor revisions of the latest major revision created
            String where = "majorrevision == \"" + majRev + "\" && revision != \"" + revision + "\"";
            String otherMinorRevs =
                MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 dump $5", new String[] {
                    type, //
                    name, //
                    smartRev, //
                    where, //
                    delimiter
                 }).trim();

            if (otherMinorRevs.length() == 0) {
                return false;
            }
        } catch (MatrixException e) {
            _log.catching(e);
            throw e;
        }
        return true;
    }

    /**
     * returns TRUE if the current revision is not the only minor revision
     * otherwise returns FALSE
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param objectId
     *            business object id
     * @return business object with some minor revision
     */
    private boolean ExistMinorRevision(Context context, String objectId) throws Exception {
        try {
            String strQueryFirstMinor =
                MqlUtil.mqlCommand(context, "print bus $1 select $2 $3 dump $4", new String[] {
                    objectId, "revision", "firstminor", "|"
                }).trim();

            String[] arrQueryFirstMinor = strQueryFirstMinor.split("\\|");
            String revision = arrQueryFirstMinor[0];
            String firstMinor = arrQueryFirstMinor[1];

            _log.debug("ExistMinorRevision - Revision  = {}", revision);
            _log.debug("ExistMinorRevision - FirstMinor = {}", firstMinor);

            // the current object is the first minor revision (no others exit)
            if (revision.equals(firstMinor)) {
                return false;
            }
        } catch (MatrixException e) {
            _log.catching(e);
            throw e;
        }
        return true;
    }

    /**
     * Check if the signature could be approved regarding the current security context
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - Signature name
     *            1 - ObjectID
     *            2 - Current state name
     * @return 0 if the check passed
     *         1 if the check failed
     */
    public int LoginContextApproveCheck(Context context, String[] args) throws Exception {
        try {
            // If the active login user is User Agent or User Agent like the trigger exits with no error
            if (isUserAgentOrSystem(context)) {
                return 0;
            }

            // Mapping
            String signName = args[0];
            String objId = args[1];
            String stateName = args[2];

            _log.debug("LoginContextApproveCheck - Signature {}= ", signName);
            _log.debug("LoginContextApproveCheck - ObjID = {}", objId);
            _log.debug("LoginContextApproveCheck - StateName = {}", stateName);
            _log.debug("LoginContextApproveCheck - Current User = {}", context.getUser());
            _log.debug("LoginContextApproveCheck - Current Role = {}", context.getRole());

            String evalBol = "";
            // All three conditions must hold. The state's signature approver is compared with the
            // ancestors of the active role. The object's project must equal the context project.
            // The organization must match unless the VPLMStrictOrgOwnership expression is false.
            String expr =
                "(policy.state[" + stateName + "].signature[" + signName + "].approve == context.role.role.ancestor) && (project == context.role.project) && ((organization == context.role.org) || (!expression[VPLMStrictOrgOwnership]))";

            evalBol = MqlUtil.mqlCommand(context, "eval expression $1 on bus $2", new String[] {
                expr, objId
            }).trim();

            _log.debug("LoginContextApproveCheck - EvalBol = {}", evalBol);

            // evaluate the expression
            if (evalBol.equalsIgnoreCase("true")) {
                return 0;
            }
            _log.debug("Permission denied: signature {} cannot be approved by role {}",
                    signName, context.getRole());
            return 1;
        } catch (MatrixException e) {
            _log.catching(e);
            return 1;
        }
    }

    /**
     * Check whether the current user is User Agent or has system privileges
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @return true if the current user is User Agent or a system privileged user
     */
    private boolean isUserAgentOrSystem(Context context) {
        try {
            // If the active login user is User Agent the trigger exits with no error
            if (context.getUser().equalsIgnoreCase(STR_USER_UA)) {
                _log.debug("User Agent is the current user");
                return true;
            }
            // Skip the check with system privileged users
            if (MqlUtil.mqlCommand(context, "list person $1 select $2 dump;", new String[] {
                context.getUser(), STR_USER_SYS
            }).equalsIgnoreCase("TRUE")) {
                _log.debug("Current user has System privileges");
                return true;
            }

        } catch (MatrixException e) {
            _log.catching(e);
            return false;
        }
        return false;
    }

    /**
     * To send a synchronous message without parameters to the logged in user.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param objectId
     *            business object id
     * @param message
     *            resource key of the message
     */
    
    private void SendNotice(Context context, String objectId, String message) {
        // With null params, only {0} is filled in, with the object label.
        SendNotice(context, objectId, message, null);
    }

    /**
     * To send a synchronous message to the administrator logged in.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param objectId
     *            business object id
     * @param message
     *            resource key of the message
     * @param params
     *            values replacing the {1}, {2}, ... placeholders of the message
     */
    private void SendNotice(Context context, String objectId, String message, String[] params) {
        // Failures are only logged, and no caller's result depends on whether the notice was sent.
        try {
            String strMessage =
                EnoviaResourceBundle.getProperty(context, "emxVPLMAdministrationStringResource", context.getSession().getLocale(), message);

            if (params != null && params.length > 0) {
                // Placeholders are numbered from 1. With params {a, b}, lenParams is 3, so {1}
                // becomes a and {2} becomes b. {0} is left for the object label filled in below.
                int lenParams = params.length + 1;
                for (int i = 1; i < lenParams; i++) {
                    strMessage = strMessage.replace("{" + i + "}", params[i - 1]);
                }
            }

            String delimiter = "|";

            // build smartselects
            String smartSelectType = "type.kindOf";
            String smartSelectName = "name";
            String smartSelectRevision = "revision";
            String smartSelectVName =
                "attribute[" + PropertyUtil.getSchemaProperty(context, "attribute_PLMEntity.V_Name") + "]";

            String cmdQueryType = "print bus $1 select $2 $3 $4 $5 $6 dump $7";

            // mqlCommand
            String cmdQueryResult =
                MqlUtil.mqlCommand(context, cmdQueryType, new String[] {
                    objectId, //
                    smartSelectType, //
                    smartSelectName, //
                    smartSelectRevision,
                    smartSelectVName, //
                    "attribute[Title]", //
                    delimiter
                 });

            // The fields are type.kindOf|name|revision|V_Name|Title. If there is no pipe the
            // result cannot be split, and no notice is sent.
            int pipeIndex1 = cmdQueryResult.trim().indexOf('|');
            if (pipeIndex1 != -1) {
                int pipeIndex2 = cmdQueryResult.indexOf(delimiter, pipeIndex1 + 1);
                int pipeIndex3 = cmdQueryResult.indexOf(delimiter, pipeIndex2 + 1);
                int pipeIndex4 = cmdQueryResult.indexOf(delimiter, pipeIndex3 + 1);
                String type = cmdQueryResult.substring(0, pipeIndex1);
                String name = cmdQueryResult.substring(pipeIndex1 + 1, pipeIndex2);
                String revision = cmdQueryResult.substring(pipeIndex2 + 1, pipeIndex3);
                String vname = cmdQueryResult.substring(pipeIndex3 + 1, pipeIndex4);
                // Title is the last field, so it is taken up to the end of the string.
                String title = cmdQueryResult.substring(pipeIndex4 + 1);

                // The label is V_Name when the first field contains PLMEntity. Otherwise it is
                // Title, falling back to name when Title is empty. The revision is always
                // appended.
                if (type.indexOf("PLMEntity") != -1) {
                    strMessage = strMessage.replace("{0}", vname + " " + revision);
                } else if (title.equals("")) {
                    strMessage = strMessage.replace("{0}", name + " " + revision);
                } else {
                    strMessage = strMessage.replace("{0}", title + " " + revision);
                }

                MqlUtil.mqlCommand(context, "notice $1", new String[] {
                    strMessage
                });
            } else {
                _log.debug("SendNotice - Internal ERROR");
            }
        } catch (MatrixException e) {
            _log.catching(e);
        }
    }

    /**
     * autoPromote on create a new object
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param args
     *            holds the following input arguments:
     *            0 - event
     *            1 - obj id
     *            2 - policy
     *            3 - current state
     *            4 - kind of revision
     */
    public void AutoPromoteRevision(Context context, String[] args) throws Exception {
        try {
            // Fewer than five arguments raises an error that the catch below only logs.
            if (null == args || args.length < 5) {
                throw new MatrixException("ERROR: AutoPromoteRevision - Invalid arguments " + (null == args ? 0 : args.length));
            }

            // check args
            String event = args[0];
            String obj_id = args[1];
            String policy = args[2];
            String curState = args[3];
            String revType = args[4];

            _log.debug("AutoPromoteRevision - Event     = {}", event);
            _log.debug("AutoPromoteRevision - Id        = {}", obj_id);
            _log.debug("AutoPromoteRevision - Policy    = {}", policy);
            _log.debug("AutoPromoteRevision - Current   = {}", curState);
            _log.debug("AutoPromoteRevision - KindOfRev = {}", revType);

            if (SkipAutoPromote(context)) {
                return;
            }

            // Create, Majorrevision and revision need to be managed
            if (isNotTrueCopyEvent(context, event)) {
                return;
            }

            // Takes the transition corresponding to current context
            String transition = "";
            // For create the current state is taken from args[3]; for other events it is read from
            // the object.
            if (event.equalsIgnoreCase("create")) {
                transition = GetSignature(context, obj_id, policy, curState, revType);
            } else {
                transition = GetSignature(context, obj_id, policy, revType);
            }

            if (transition.equals("")) {
                _log.debug("AutoPromoteRevision - The content is not promoted");
                return;
            }

            _log.debug("AutoPromoteRevision - Transition = {}", transition);
            AutoPromoteMinorRev(context, obj_id, transition);

        } catch (MatrixException e) {
            _log.catching(e);
        }
    }

    /**
     * Check if this is a copy event linked to IPML revisionning
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param event
     *            the trigger event
     * @return true if the copy event comes from IPML revisioning
     */
    private boolean isNotTrueCopyEvent(Context context, String event) {
        // Non-copy events return false, so promotion goes ahead. A copy is treated as IPML
        // revisioning only when the IPMLCommandName RPE is NewVersion. An error returns true,
        // which skips promotion.
        try {
            if (!event.equalsIgnoreCase("copy")) {
                return false;
            }
            // Copy event checking if its resulting from IPML revisioning
            String queryIPMLIndicator = PropertyUtil.getGlobalRPEValue(context, "IPMLCommandName");
            _log.debug("isNotTrueCopyEvent - IPMLCommandName = {}", queryIPMLIndicator);
            if (!queryIPMLIndicator.equalsIgnoreCase("NewVersion")) {
                return false;
            }
            _log.debug("WARNING:Copy event in context of IPML revisioning");
            return true;
        } catch (MatrixException e) {
            _log.catching(e);
            return true;
        }
    }

    /**
     * get the signature associated to the request.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param objId
     *            Wanted object id
     * @param policy
     *            Requested policy
     * @param revisionType
     *            Kind of revision (major, minor)
     * @return signature associated to the administrator context
     */
    private String GetSignature(Context context, String objId, String policy, String revisionType) {
        // This reads the object's current state and delegates. On failure it returns "", and no
        // promotion follows.
        try {
            // First find the current state
            String state = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[] {
                objId, "current"
            }).trim();

            return GetSignature(context, objId, policy, state, revisionType);
        } catch (MatrixException e) {
            _log.catching(e);
            return "";
        }
    }

    /**
     * get the signature associated to the request and current administrator security context.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param objId
     *            Wanted object id
     * @param policy
     *            Requested Policy
     * @param currentState
     *            Current state of the object
     * @param revisionType
     *            Kind of revision (major, minor)
     * @return en-route transition
     */
    private String GetSignature(Context context, String objId, String policy, String currentState, String revisionType) {
        try {
            String transition = "";
            String nextState = "";
            String delimiter = "|";
            String qryState;
            String qrySignature;
            String branchesAndSignatures;

            // determine the target state from the transitions
            qryState = "print policy $1 select $2 dump";
            // Example: revisionType "First" gives "autopromote_FirstMinorRev", and the select
            // becomes state[<currentState>].property[autopromote_FirstMinorRev].value. The
            // property value is used as the name of the state to promote to.
            String rev = "autopromote_".concat(revisionType).concat("MinorRev");
            String proptoResolve = "state[" + currentState + "].property[" + rev + "].value";

            nextState =
                MqlUtil.mqlCommand(context, qryState, new String[] {
                    policy, proptoResolve
                }).trim();

            _log.debug("GetSignature - QryResult2 = {}", nextState);

            // An empty value means the current state has no auto-promote target for this kind of
            // revision. Returning "" makes AutoPromoteRevision skip the promotion.
            if (nextState.equals("")) {
                _log.debug("WARNING: No target state found from state " + currentState);
                return transition;
            }

            // Resolve the corresponding signature
            qrySignature = "print policy $1 select $2 $3 dump $4";
            String proptoResolveBranch = "state[" + currentState + "].signature.branch.name";
            String proptoResolveSign = "state[" + currentState + "].signature.name";
            branchesAndSignatures =
                MqlUtil.mqlCommand(context, qrySignature, new String[] {
                    policy, //
                    proptoResolveBranch, //
                    proptoResolveSign, //
                    delimiter //
                 }).trim();

            _log.debug("GetSignature - QryResult3 = {}", branchesAndSignatures);

            // Results are formatted the ways branch1|branch2|signature1|signature2
            int pos = branchesAndSignatures.indexOf(delimiter, 0);
            // Without a pipe there is not even one branch/signature pair, so the empty transition
            // is returned.
            if (pos < 0) {
                return transition;
            }

            int totPipe = 0;
            while (pos != -1) {
                totPipe++;
                pos = branchesAndSignatures.indexOf(delimiter, pos + 1); // find from pos + 1
            }

            // There more or equal than branch than signature
            int nbrBranch = (totPipe + 1) / 2;

            // Prepare the dimensions
            _log.debug("GetSignature - nbrBranch = {}", nbrBranch);
            _log.debug("GetSignature - TotPipe = {}", totPipe);

            String[] listBranch = new String[nbrBranch]; // branch names
            String[] listSign = new String[nbrBranch]; // signature names

            // fulfill the components with values
            int iPosStart = 0; // remember the start
            int iposEnd = branchesAndSignatures.indexOf(delimiter, iPosStart); // find from pos

            int i = 0;
            // The first field is read before the loop because it starts at index 0 and has no
            // leading pipe. The pos < 0 return above guarantees that iposEnd is not -1 here.
            listBranch[i] = branchesAndSignatures.substring(iPosStart, iposEnd);

            // process the remaining pipes, if any
            while (iposEnd != -1) {
                i = i + 1; // prepare next
                // remember new pos, for next iteration
                iPosStart = iposEnd + 1;
                iposEnd = branchesAndSignatures.indexOf(delimiter, iPosStart);

                if (i < nbrBranch) {
                    listBranch[i] = branchesAndSignatures.substring(iPosStart, iposEnd);
                } else {
                    if (iposEnd >= 0) {
                        listSign[i - nbrBranch] = branchesAndSignatures.substring(iPosStart, iposEnd);
                    } else {
                        listSign[i - nbrBranch] = branchesAndSignatures.substring(iPosStart);
                    }
                }
            }

            // get the right signature
            boolean found = false;
            // Because branch and signature share an index, the signature whose branch leads to
            // nextState is the transition to approve. If no branch matches, transition stays empty
            // and the caller does not promote.
            for (int a = 0; a < listBranch.length && !found; a++) {
                if (listBranch[a].equals(nextState)) {
                    transition = listSign[a];
                    found = true;
                }
            }

            _log.debug("GetSignature - Signature = {}", transition);
            return transition;

        } catch (MatrixException e) {
            _log.catching(e);
            return "";
        }
    }

}
