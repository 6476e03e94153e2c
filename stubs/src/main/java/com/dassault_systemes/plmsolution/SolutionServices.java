// Stand-in for the PLM server's API, not the server: tells the login solution of a context.
package com.dassault_systemes.plmsolution;

import matrix.db.Context;

public class SolutionServices {

    public static SolutionServices getService(Context context) {
        return new SolutionServices();
    }

    public SolutionAndFamily getSolutionAndFamilyFromContext(Context context) {
        return new SolutionAndFamily(context.getSolution());
    }

    /** The login solution of a context. */
    public static class SolutionAndFamily {

        private final String solutionName;

        SolutionAndFamily(String solutionName) {
            this.solutionName = solutionName;
        }

        public String getSolutionName() {
            return solutionName;
        }
    }
}
