/*
 * Keeps one shared instance whose evdavel field is an Sdk. The Sdk answers each request
 * synchronously on the callback and returns the caller's own ids. Replies are JSON with err_code
 * 0. The upload reply reports the file's size, or err_code -1 when the file can't be read.
 * setCallback must come first, since every request but changePublishMode calls the callback.
 */
package com.tencent.ilinklive.interfaces;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the live SDK's entry point. The live platform and the sign-in service behind the
 * SDK can't be had here, so evdavel answers each request at once on the registered callback,
 * with the request's own ids and a reply built from the request: err_code 0 with its param, for
 * an upload the file's URL and size, and a successful sign-in.
 */
public class IlinkliveInstance {
    private static final IlinkliveInstance instance = new IlinkliveInstance();

    public final IlinkLive evdavel = new Sdk();

    public static IlinkliveInstance getInstance() {
        return instance;
    }

    public static class Sdk implements IlinkLive {
        private Callback callback;
        /** The mode last given to changePublishMode. */
        public int publishMode;

        private static String reply(int errCode, String key, Object value) {
            try {
                return new JSONObject().put("err_code", errCode).put(key, value).toString();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public void sendTransferRequest(long callbackid, int handlerId, String param) {
            callback.onSendTransferRequestComplete(callbackid, handlerId, reply(0, "param", param));
        }

        public void finderInit(long callbackid, int handlerId) {
            callback.onFinderInitComplete(callbackid, handlerId, reply(0, "param", null));
        }

        public void finderLivePrepare(long callbackid, int handlerId, String param) {
            callback.onFinderLivePrepareComplete(callbackid, handlerId, reply(0, "param", param));
        }

        public void finderCreateLive(long callbackid, int handlerId, String param) {
            callback.onFinderCreateLiveComplete(callbackid, handlerId, reply(0, "param", param));
        }

        public void finderCloseLive(long callbackid, int handlerId, String param) {
            callback.onFinderCloseLiveComplete(callbackid, handlerId, reply(0, "param", param));
        }

        public void finderJoinLive(long callbackid, int handlerId, String param) {
            callback.onFinderJoinLiveComplete(callbackid, handlerId, reply(0, "param", param));
        }

        public void finderSetAnchorStatus(long callbackid, int handlerId, String param) {
            callback.onFinderSetAnchorStatusComplete(callbackid, handlerId, reply(0, "param", param));
        }

        public void uploadMediaFile(long callbackid, int handlerId, String filePath) {
            String answer;
            try {
                int size = Files.readAllBytes(new File(filePath).toPath()).length;
                answer = new JSONObject(reply(0, "mediaUrl", "file://" + filePath)).put("size", size).toString();
            } catch (IOException | JSONException e) {
                answer = reply(-1, "mediaUrl", "");
            }
            callback.onUploadMediaFileComplete(callbackid, handlerId, answer);
        }

        public void changePublishMode(int mode) {
            publishMode = mode;
        }

        public void jsSendAppRequest(long callbackid, int handlerId, String param) {
            callback.onJsSendAppRequestComplete(callbackid, handlerId, reply(0, "param", param));
        }

        public void jsAutoLogin(long callbackid, int handlerId) {
            callback.onJsAutoLoginComplete(callbackid, handlerId, reply(0, "param", null));
        }

        public void jsLogout(long callbackid, int handlerId) {
            callback.onJsLogoutComplete(callbackid, handlerId, reply(0, "param", null));
        }

        public void thirdAppLogin(long callbackid) {
            callback.onThirdAppLoginComplete(callbackid, 0);
        }
    }
}
