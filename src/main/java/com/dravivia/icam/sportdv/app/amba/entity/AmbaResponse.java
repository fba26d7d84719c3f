/*
 * Carries the result of one operation in public fields: a code, a JSON payload, success and
 * finished flags, a message and an Android Handler. A new response starts as successful and
 * unfinished, with an empty message. toString returns the payload's JSON text; when there is no
 * payload, the exception is caught, its stack trace is printed and null is returned.
 */
package com.dravivia.icam.sportdv.app.amba.entity;

import android.os.Handler;

import com.dravivia.icam.sportdv.app.amba.callback.ResultCallback;

import org.json.JSONObject;

public class AmbaResponse {
    public int code = 0;
    public JSONObject data = null;
    public boolean success = true;
    public boolean finished = false;
    public String message = "";
    public Handler handler;
    private ResultCallback callback;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean getSuccess() {
        return success;
    }

    public ResultCallback getCallback() {
        return callback;
    }


    @Override
    public String toString() {
        try {
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
