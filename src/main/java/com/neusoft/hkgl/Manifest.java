/*
 * Declares the app's custom push-receive permission name as a string constant.
 */
package com.neusoft.hkgl;

public final class Manifest {
    public static final class permission {

        /** 消息接收*/
        public static final String MIPUSH_RECEIVE = "com.neusoft.hkgl.permission.MIPUSH_RECEIVE";
    }
}
