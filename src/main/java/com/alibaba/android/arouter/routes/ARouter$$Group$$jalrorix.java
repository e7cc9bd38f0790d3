package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.valletix.student.ui.web.BaseWebViewActivity;
import com.valletix.student.ui.web.VideoPlayerActivity;

import java.util.Map;

/**
 * Route group "jalrorix". It is registered by the student module's root, not by a root named after
 * the group.
 */
public class ARouter$$Group$$jalrorix implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Lookup uses the camelCase key, so a path that differs only in case will not match, even
    // though the stored path is lowercase.
    atlas.put("/jalrorix/openBaseWebView", RouteMeta.build(RouteType.ACTIVITY, BaseWebViewActivity.class, "/jalrorix/openbasewebview", "jalrorix", null, -1, -2147483648));
    atlas.put("/jalrorix/openVideoPlayer", RouteMeta.build(RouteType.ACTIVITY, VideoPlayerActivity.class, "/jalrorix/openvideoplayer", "jalrorix", null, -1, -2147483648));
  }
}
