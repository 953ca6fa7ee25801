package com.valtavia.wxl.recovery.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.valtavia.wxl.recovery.ui.login.LoginActivity;
import com.wt.weiutils.utils.AppManager;
import com.wt.weiutils.utils.CustomToast;
import com.wt.weiutils.weight.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Base of the main screen's pages, the fragment counterpart of ProActivity. A page loads its data
 * in loadData, which the subclasses call from onResume and which does its work only when the view
 * is prepared (set in createView) and the page is visable. MainPagerAdapter resumes only the page
 * that shows, so visable is true between onResume and onPause.
 */
public abstract class ProV4Fragment extends Fragment {

    /**
     * These are message what values used by ProHandler, not HTTP status codes.
     */
    private static final int ERROR = 404; //网络连接超时
    private static final int ERROR_BUG = 405;

    public Activity mActivity;
    public LoadingDialog loadingDialog;
    public Gson gson = new Gson();
    public Handler handler = new ProHandler(this);

    private boolean prepared;
    private boolean visable;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        loadingDialog = new LoadingDialog(mActivity, "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        visable = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        visable = false;
    }

    /**
     * 获取页面的布局
     */
    @Nullable
    public abstract View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * Receives every reply except the 404 and 405 errors, after the session checks.
     */
    public abstract void handler(@NonNull Message msg);

    /**
     * 加载页面数据
     */
    public abstract void loadData();

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isVisable() {
        return visable;
    }

    public void showToastShort(Context context, String str) {
        CustomToast.showToast(context, Gravity.CENTER, 0, str);
    }

    public void log(String message) {
        Log.i("toby", message);
    }

    static class ProHandler extends Handler {
        private final WeakReference<ProV4Fragment> weak;

        ProHandler(ProV4Fragment fragment) {
            super(Looper.getMainLooper());
            weak = new WeakReference<>(fragment);
        }

        /**
         * Runs on the main looper, like ProActivity's handler: 404 and 405 only dismiss the loading
         * dialog and toast; every other message must carry a String in obj. A message that
         * arrives after the page's view is destroyed is dropped.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            ProV4Fragment f = weak.get();
            if (f == null || f.getView() == null) {
                return;
            }
            if (msg.what == ERROR) {
                f.loadingDialog.dismiss();
                f.showToastShort(f.mActivity, "网络连接超时，请检查网络!");
            } else if (msg.what == ERROR_BUG) {
                f.loadingDialog.dismiss();
                f.showToastShort(f.mActivity, "提交失败，请稍后再试");
            } else {
                String result = (String) msg.obj;
                if (result.contains("code")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String strErrMsg = jsonObject.optString("msg");
                        String system_msg = jsonObject.optString("system_msg");
                        int code = jsonObject.optInt("code");
                        if (strErrMsg.equals("网络连接失败，请稍后再试") && system_msg.equals("缺少参数token")) {
                            //清空uid 清空token
                            Share.Companion.clearUidOrToken(f.mActivity);
                        } else if (code == 401) {//未登录
                            Share.Companion.clearUidOrToken(f.mActivity);
                            AppManager.getInstance().finishAllActivity();
                            f.mActivity.startActivity(new Intent(f.mActivity, LoginActivity.class));
                        } else if (code != 1) {
                            f.showToastShort(f.mActivity, strErrMsg);
                        }
                    } catch (JSONException e) {
                        // Not JSON after all: the page's own handler decides what to do with it.
                        f.log("ProV4Fragment: " + e.getMessage());
                    }
                }
                f.handler(msg);
            }
        }
    }
}
