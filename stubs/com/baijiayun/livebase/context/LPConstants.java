// Stand-in for the Baijiayun live SDK (not served): the constants its callers use.
package com.baijiayun.livebase.context;

public class LPConstants {

    public enum LPUserType {
        Student(0), Teacher(1), Assistant(2), Visitor(3);

        private final int type;

        LPUserType(int type) {
            this.type = type;
        }

        /** The role with this code; an unknown code is a student. */
        public static LPUserType from(int type) {
            for (LPUserType userType : values()) {
                if (userType.type == type) {
                    return userType;
                }
            }
            return Student;
        }
    }

    public enum MediaNetworkQuality {
        EXCELLENT, GOOD, BAD, TERRIBLE, UNKNOWN
    }
}
