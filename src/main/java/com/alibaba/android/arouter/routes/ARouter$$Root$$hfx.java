/*
 * Maps the group key "hfx" to the class ARouter$$Group$$hfx, not to an instance; its routes enter
 * the table only when its loadInto runs.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$hfx implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("hfx", ARouter$$Group$$hfx.class);
  }
}
