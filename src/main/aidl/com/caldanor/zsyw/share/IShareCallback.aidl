package com.caldanor.zsyw.share;

// Answers of the host app's share service to the requests sent through IShareService.request.
interface IShareCallback {
    void onSuccess(String response);
    void onFailure(String response);
}
