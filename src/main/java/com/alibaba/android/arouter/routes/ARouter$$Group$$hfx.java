/*
 * Fills the route table for group "hfx" with two activity routes; each is keyed by its mixed-case
 * path, while the RouteMeta stores the same path lowercased, for example "/hfx/dubvideo".
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.jalrorix.dub.DubVideoActivity;
import com.jalrorix.hfx.ui.HfxPlayAudioActivity;

import java.util.Map;

public class ARouter$$Group$$hfx implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The -1 is the priority and -2147483648 (Integer.MIN_VALUE) the extras field, kept
    // identical for every route here.
    atlas.put("/hfx/dubVideo", RouteMeta.build(RouteType.ACTIVITY, DubVideoActivity.class, "/hfx/dubvideo", "hfx", null, -1, -2147483648));
    // The keys are distinct, so the order of these puts does not matter; a repeated key would
    // replace the earlier entry in the map.
    atlas.put("/hfx/hfxPlayAudio", RouteMeta.build(RouteType.ACTIVITY, HfxPlayAudioActivity.class, "/hfx/hfxplayaudio", "hfx", null, -1, -2147483648));
  }
}
