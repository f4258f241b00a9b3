/*
 * Declares the requests the bridge sends, most carrying a callbackid and a handlerId, and a nested
 * Callback whose completion methods take those same ids back with a result string, so that each
 * answer can be matched to the request that caused it.
 */
package com.tencent.ilinklive.interfaces;

/**
 * Stand-in for the live SDK's request interface (the SDK talks to a live platform and a sign-in
 * service that can't be had here): the requests that the bridge sends, and the callback that the
 * SDK answers on. IlinkliveInstance holds the object that answers them.
 */
public interface IlinkLive {
    void setCallback(Callback callback);

    void sendTransferRequest(long callbackid, int handlerId, String param);

    void finderInit(long callbackid, int handlerId);

    void finderLivePrepare(long callbackid, int handlerId, String param);

    void finderCreateLive(long callbackid, int handlerId, String param);

    void finderCloseLive(long callbackid, int handlerId, String param);

    void finderJoinLive(long callbackid, int handlerId, String param);

    void finderSetAnchorStatus(long callbackid, int handlerId, String param);

    void uploadMediaFile(long callbackid, int handlerId, String filePath);

    void changePublishMode(int mode);

    void jsSendAppRequest(long callbackid, int handlerId, String param);

    void jsAutoLogin(long callbackid, int handlerId);

    void jsLogout(long callbackid, int handlerId);

    void thirdAppLogin(long callbackid);

    interface Callback {
        void onLiveStartEvent();

        void onLiveStopEvent();

        void onUploadLogCompleteEvent(int iErrCode);

        void onRequestUploadLogfilesEvent(byte[] info);

        void onSendTransferRequestComplete(long callbackid, int handlerId, String param);

        void onFinderInitComplete(long callbackid, int handlerId, String param);

        void onFinderLivePrepareComplete(long callbackid, int handlerId, String param);

        void onFinderCreateLiveComplete(long callbackid, int handlerId, String param);

        void onFinderCloseLiveComplete(long callbackid, int handlerId, String param);

        void onFinderJoinLiveComplete(long callbackid, int handlerId, String param);

        void onFinderSetAnchorStatusComplete(long callbackid, int handlerId, String param);

        void onFinderGetCommentDetailComplete(long callbackid, String param);

        void onFinderUserPageComplete(long callbackid, String param);

        void onUploadMediaFileProgress(long callbackid, int handlerId, long different, long all);

        void onUploadMediaFileComplete(long callbackid, int handlerId, String param);

        void onJsThirdAppLoginComplete(long callbackid, int handlerId, String param);

        void onJsLogoutComplete(long callbackid, int handlerId, String param);

        void onJsAutoLoginComplete(long callbackid, int handlerId, String param);

        void onJsSendAppRequestComplete(long callbackid, int handlerId, String param);

        void onThirdAppLoginComplete(long callbackid, int errcode);

        void onLogoutComplete(long callbackid, int errcode);

        void onAutoLoginComplete(long callbackid, int errcode);

        void onAuthorizationExpiredEvent();

        void onRtmpUrlUpdateEvent(String url);

        void onRtmpStateNotifyEvent(int events);

        void onRtmpReportDataEvent(byte[] info);

        void onVideoBitrateAdjustEvent(int bitrate);

        void onVideoEncodeAdjustEvent(byte[] param);
    }
}
