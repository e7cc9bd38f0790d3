package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$student implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    // The key "jalrorix" matches the first path segment of those routes, not this module's name
    // "student".
    routes.put("jalrorix", ARouter$$Group$$jalrorix.class);
  }
}
