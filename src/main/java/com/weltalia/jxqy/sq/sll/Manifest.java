/*
 * Exposes the cross-user interaction permission name as a string constant.
 */
package com.weltalia.jxqy.sq.sll;

// 自动生成的文件。禁止修改

public final class Manifest {
    public static final class permission {
        public final static String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
