package com.jalrorix.commonlib.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.event.CloseViewEvent;
import com.jalrorix.commonlib.event.CloseViewTabsEvent;
import com.jalrorix.commonlib.event.RefreshEvent;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.util.NetworkUtil;
import com.valletix.student.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * A web page and its bridge to the app.
 * <p>
 * The page calls {@code window.jalrorix.postMessage(json)} with one JSON object whose "command"
 * names what it asks; the other fields are the command's (read into {@link Cmd}, or passed whole
 * where the handler takes a JsonObject). The bridge returns the handler's answer, a JSON string,
 * for the commands that have one at once (startrecord, systeminfo, getbooks, query_csmsg,
 * get_grp_unread, hasdefaultmenu), and "" for the others. Later answers come into the page as
 * {@code onAppMessage(json)}, each with the "command" it answers (see AbsFragment).
 * <p>
 * The commands and the CommonListener calls they reach (the host activity's initCommonListener):
 * <pre>
 * commitwork          onCommitWork()               worksupload     onWorksUpload(this, cmd)
 * openvocab           onOpenVocab(type, vocab_id, url)
 * openpk              onOpenPk(type, vocab_id, url)
 * checkvocab          onCheckVocab(type, url, check_url)
 * back                onBackControl()              startrecord     onStartRecord(this, cmd)
 * endrecord           onEndRecord()                playbgmusic     onPlayBgMusic(cmd)
 * controlbgmusic      onControlBgMusic(cmd)        playsound       onPlaySound(cmd)
 * systeminfo          getSystemInfo()              appaction       onAppAction(cmd), cmd.name the action
 * getbooks            getBooks()                   openurl         onOpenUrl(url)
 * videoplay           onVideoPlay(this, json)      openscanner     onOpenScanner(this)
 * photoview           onPhotoView(cmd)             startupload     onStartUpload(cmd)
 * uploadimage         onUploadImage(this, cmd)     chooseimage     onChooseImage(this, cmd)
 * playoperate         onPlayOperate(cmd)           playaudio       onPlayAudio(this, cmd)
 * shownotification    onShowNotification(cmd)      cancelnotification onCancelNotification(cmd)
 * download            onDownload(this, cmd)        audioscoreinit  onAudioScoreInit(this, cmd)
 * startaudioscore     onStartAudioScore(content, eval_type)
 * stopaudioscore      onStopAudioScore()           cancelaudioscore onCancelAudioScore()
 * audioscoreupload    onAudioScoreUpload(this, cmd)
 * openchinesetest     onOpenChineseTest(cmd)       openaudioscore  onOpenAudioScore(cmd)
 * query_csmsg         onQueryCsMsg()               get_grp_unread  onGetGroupUnread(group_id)
 * checkface           onCheckFace(json)            reviewclass     onReviewClass(json)
 * verifyexercise      onVerifyExercise(json)       exercisereview  onExerciseReview(json)
 * enterclass          onEnterClass(json)           detectdevice    onDetectDevice()
 * uploadlog           onUploadLog(this)            opensetting     openSettingView()
 * modifywork          onModifyWork(cmd)            downloadapp     onDownloadApp(cmd)
 * hasdefaultmenu      hasDefaultMenu(name)         openpackage     onOpenPackage(this, cmd)
 * pausepackage        onPausePackage(this, cmd)    settabread      onSetTabRead(json)
 * openview            onOpenView(json, this view's name, this page's url)
 * </pre>
 * and the ones the fragment serves itself: close (the close-view listener), settitle {title},
 * hideinterrupt, closeview {view_name} (CloseViewEvent), closetabs {view_name}
 * (CloseViewTabsEvent), refreshview {view_name, url} (RefreshEvent). A command that can't be read
 * goes to onMsgError.
 * <p>
 * Mode bits (setMode): 0x200 a title bar with back and the page's title, 0x800 a search bar that
 * sends the page {"command":"search","keyword"}, 0x1000 dark status bar icons. The others are
 * layout hints of templates these pages don't use.
 */
public class AbsWebViewFragment extends AbsFragment {
    public static final int MODE_TITLE_BAR = 0x200;
    public static final int MODE_SEARCH_BAR = 0x800;
    public static final int MODE_DARK_STATUS = 0x1000;

    public interface PageListener {
        void onPageFinished();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> pending = new ArrayList<>();
    private int mode;
    private String originUrl;
    private String viewName = "";
    private String parentViewName;
    private String referer;
    private boolean needCapture;
    private WebView webView;
    private TextView titleView;
    private CloseViewListener closeViewListener;
    private PageListener pageListener;
    private InterruptListener interruptListener;

    public AbsWebViewFragment() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
        if (webView != null) {
            load(originUrl);
        }
    }

    public void setViewName(String viewName) {
        this.viewName = viewName == null ? "" : viewName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setParentViewName(String parentViewName) {
        this.parentViewName = parentViewName;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    /**
     * A page that may be captured whole is drawn whole, not only its visible part.
     */
    public void setNeedCapture(boolean needCapture) {
        this.needCapture = needCapture;
    }

    public void setCloseViewListener(CloseViewListener closeViewListener) {
        this.closeViewListener = closeViewListener;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setInterruptListener(InterruptListener interruptListener) {
        this.interruptListener = interruptListener;
    }

    public boolean shouldDisplayDarkStatusBar() {
        return (mode & MODE_DARK_STATUS) != 0;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (needCapture) {
            WebView.enableSlowWholeDocumentDraw();
        }
        View root = inflater.inflate(R.layout.fragment_web, container, false);
        webView = root.findViewById(R.id.web_view);
        titleView = root.findViewById(R.id.web_title);
        EditText searchView = root.findViewById(R.id.web_search);
        root.findViewById(R.id.web_title_bar).setVisibility((mode & (MODE_TITLE_BAR | MODE_SEARCH_BAR)) != 0 ? View.VISIBLE : View.GONE);
        titleView.setVisibility((mode & MODE_SEARCH_BAR) != 0 ? View.GONE : View.VISIBLE);
        searchView.setVisibility((mode & MODE_SEARCH_BAR) != 0 ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.web_back).setOnClickListener(v -> onBackControl());
        searchView.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            JsonObject search = new JsonObject();
            search.addProperty("command", "search");
            search.addProperty("keyword", v.getText().toString());
            verifyResult(search.toString());
            return true;
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "jalrorix");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageListener != null) {
                    pageListener.onPageFinished();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        if (!TextUtils.isEmpty(originUrl)) {
            load(originUrl);
        }
        for (String json : pending) {
            post(json);
        }
        pending.clear();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    private void load(String url) {
        NetworkUtil.syncCookie(getContext(), url);
        if (TextUtils.isEmpty(referer)) {
            webView.loadUrl(url);
        } else {
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            headers.put("Referer", referer);
            webView.loadUrl(url, headers);
        }
    }

    private void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
        if (interruptListener != null) {
            interruptListener.onTitleChanged(title);
        }
    }

    @Override
    public void verifyResult(String json) {
        mainHandler.post(() -> {
            if (webView == null) {
                pending.add(json);
            } else {
                post(json);
            }
        });
    }

    private void post(String json) {
        webView.evaluateJavascript("onAppMessage(" + json + ")", null);
    }

    /**
     * Tells the page it is shown ("resume") or hidden ("pause").
     */
    public void postViewState(String state) {
        JsonObject object = new JsonObject();
        object.addProperty("command", "viewstate");
        object.addProperty("state", state);
        verifyResult(object.toString());
    }

    /**
     * The back key: the page goes back in its history, and at its first page the screen is told.
     */
    public void onBackControl() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            CommonListener listener = getCommonListener();
            if (listener != null) {
                listener.onBackControl();
            }
        }
    }

    /**
     * Loads the url again (or reloads) when the refresh is meant for this view.
     */
    public void refreshView(String destViewName, String url) {
        if (webView == null || !TextUtils.equals(destViewName, viewName)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            webView.reload();
        } else {
            originUrl = url;
            load(url);
        }
    }

    public void notifyInterrupt(int dataId, int[] wrapperSize) {
        JsonObject object = new JsonObject();
        object.addProperty("command", "interrupt");
        object.addProperty("data_id", dataId);
        object.addProperty("w", wrapperSize[0]);
        object.addProperty("h", wrapperSize[1]);
        verifyResult(object.toString());
    }

    public void notifyInterruptHide() {
        verifyResult("{\"command\":\"interrupt_hide\"}");
    }

    private CommonListener getCommonListener() {
        return getActivity() instanceof AbsFunctionActivity ? ((AbsFunctionActivity) getActivity()).getCommonListener() : null;
    }

    /**
     * The page's object "jalrorix". Pages call it off the main thread; the handlers run on it,
     * those with an answer waiting for it.
     */
    public class Bridge {
        @JavascriptInterface
        public String postMessage(String json) {
            String[] answer = {""};
            Runnable call = () -> answer[0] = dispatch(json);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                call.run();
            } else {
                java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(call, null);
                mainHandler.post(task);
                try {
                    task.get();
                } catch (Exception e) {
                    return "";
                }
            }
            return answer[0];
        }
    }

    String dispatch(String json) {
        CommonListener listener = getCommonListener();
        if (listener == null || !isAdded()) {
            return "";
        }
        JsonObject data;
        Cmd cmd;
        try {
            data = new JsonParser().parse(json).getAsJsonObject();
            cmd = new Gson().fromJson(data, Cmd.class);
        } catch (RuntimeException e) {
            listener.onMsgError(e);
            return "";
        }
        String command = cmd.command == null ? "" : cmd.command;
        String result = null;
        switch (command) {
            case "commitwork": listener.onCommitWork(); break;
            case "worksupload": listener.onWorksUpload(this, cmd); break;
            case "openvocab": listener.onOpenVocab(cmd.type, string(data, "vocab_id"), cmd.url); break;
            case "openpk": listener.onOpenPk(cmd.type, string(data, "vocab_id"), cmd.url); break;
            case "checkvocab": listener.onCheckVocab(cmd.type, cmd.url, string(data, "check_url")); break;
            case "back": listener.onBackControl(); break;
            case "startrecord": result = listener.onStartRecord(this, cmd); break;
            case "endrecord": listener.onEndRecord(); break;
            case "playbgmusic": listener.onPlayBgMusic(cmd); break;
            case "controlbgmusic": listener.onControlBgMusic(cmd); break;
            case "playsound": listener.onPlaySound(cmd); break;
            case "systeminfo": result = listener.getSystemInfo(); break;
            case "appaction": listener.onAppAction(cmd); break;
            case "getbooks": result = listener.getBooks(); break;
            case "openurl": listener.onOpenUrl(cmd.url); break;
            case "videoplay": listener.onVideoPlay(this, data); break;
            case "openscanner": listener.onOpenScanner(this); break;
            case "photoview": listener.onPhotoView(cmd); break;
            case "startupload": listener.onStartUpload(cmd); break;
            case "uploadimage": listener.onUploadImage(this, cmd); break;
            case "chooseimage": listener.onChooseImage(this, cmd); break;
            case "playoperate": listener.onPlayOperate(cmd); break;
            case "playaudio": listener.onPlayAudio(this, cmd); break;
            case "shownotification": listener.onShowNotification(cmd); break;
            case "cancelnotification": listener.onCancelNotification(cmd); break;
            case "download": listener.onDownload(this, cmd); break;
            case "audioscoreinit": listener.onAudioScoreInit(this, cmd); break;
            case "startaudioscore": listener.onStartAudioScore(cmd.content, string(data, "eval_type")); break;
            case "stopaudioscore": listener.onStopAudioScore(); break;
            case "cancelaudioscore": listener.onCancelAudioScore(); break;
            case "audioscoreupload": listener.onAudioScoreUpload(this, cmd); break;
            case "openchinesetest": listener.onOpenChineseTest(cmd); break;
            case "openaudioscore": listener.onOpenAudioScore(cmd); break;
            case "query_csmsg": result = listener.onQueryCsMsg(); break;
            case "get_grp_unread": result = listener.onGetGroupUnread(string(data, "group_id")); break;
            case "checkface": listener.onCheckFace(data); break;
            case "reviewclass": listener.onReviewClass(data); break;
            case "verifyexercise": listener.onVerifyExercise(data); break;
            case "exercisereview": listener.onExerciseReview(data); break;
            case "enterclass": listener.onEnterClass(data); break;
            case "detectdevice": listener.onDetectDevice(); break;
            case "uploadlog": listener.onUploadLog(this); break;
            case "opensetting": listener.openSettingView(); break;
            case "modifywork": listener.onModifyWork(cmd); break;
            case "downloadapp": listener.onDownloadApp(cmd); break;
            case "hasdefaultmenu": result = String.valueOf(listener.hasDefaultMenu(cmd.name)); break;
            case "openpackage": listener.onOpenPackage(this, cmd); break;
            case "pausepackage": listener.onPausePackage(this, cmd); break;
            case "settabread": listener.onSetTabRead(data); break;
            case "openview": listener.onOpenView(data, viewName, webView == null ? originUrl : webView.getUrl()); break;
            case "close":
                if (closeViewListener != null) {
                    closeViewListener.closeSelf();
                }
                break;
            case "settitle": setTitle(cmd.title); break;
            case "hideinterrupt":
                if (interruptListener != null) {
                    interruptListener.onHideInterrupt();
                }
                break;
            case "closeview": EventBus.getDefault().post(new CloseViewEvent(string(data, "view_name"))); break;
            case "closetabs": EventBus.getDefault().post(new CloseViewTabsEvent(string(data, "view_name"))); break;
            case "refreshview": EventBus.getDefault().post(new RefreshEvent(string(data, "view_name"), cmd.url)); break;
            default:
                listener.onMsgError(new IllegalArgumentException("unknown command: " + command));
                break;
        }
        return result == null ? "" : result;
    }

    private static String string(JsonObject data, String key) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : null;
    }
}
