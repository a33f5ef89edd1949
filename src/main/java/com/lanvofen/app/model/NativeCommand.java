/*
 * A Gson-mapped command that holds a method name, an array of parameters and an optional
 * JavaScript callback name. @Expose only matters for Gson instances built to exclude unannotated
 * fields.
 */
package com.lanvofen.app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NativeCommand {

    @SerializedName("methodName")
    @Expose
    public String methodName;

    @SerializedName("methodParameters")
    @Expose
    public Object[] methodParameters;

    @SerializedName("jsCallback")
    @Expose
    public String jsCallback;

    public String getMethodName() {
        return methodName;
    }

    public JsCommand getJsCommand(){
        // Each call creates a new JsCommand with an empty parameter list aimed at jsCallback.
        return new JsCommand(this.jsCallback);
    }

    public boolean hasJsCallback(){
        // An empty string counts as no callback, the same as null.
        return this.jsCallback != null && !this.jsCallback.isEmpty();
    }

    public static NativeCommand dummyCommandWithCallback(String jsCallback){
        NativeCommand command = new NativeCommand();
        // For example, a jsCallback of cb gives the method name cb_DUMMY and null parameters.
        command.methodName = jsCallback+"_DUMMY";
        command.methodParameters = null;
        command.jsCallback = jsCallback;

        return command;
    }

    @Override
    public String toString() {
        return "{methodName:" + this.methodName + ", methodParameters=" + this.methodParameters + ", jsCallback=" + this.jsCallback + "}";
    }
}
