/*
 * The providers of the module stand-ins: the path replace service that leads
 * /jalrorix/face_check to the stand-ins' group (see ARouter$$Root$$standin).
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.service.PathReplaceService;
import com.alibaba.android.arouter.facade.template.IProviderGroup;

import java.util.Map;

import standin.route.ModuleActivity;

public class ARouter$$Providers$$standin implements IProviderGroup {
    @Override
    public void loadInto(Map<String, RouteMeta> providers) {
        providers.put(PathReplaceService.class.getName(), RouteMeta.build(RouteType.PROVIDER, ModuleActivity.PathReplace.class,
                "/jalrorixStandIn/pathReplace", "jalrorixStandIn", null, -1, -2147483648));
    }
}
