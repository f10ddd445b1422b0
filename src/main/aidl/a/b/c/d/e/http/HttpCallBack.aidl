package a.b.c.d.e.http;

interface HttpCallBack {
    void onSuccess(String reqObj, String res);
    void onFail(String reqObj, String errorString);
    void on40000Page(String reqObj);
}
