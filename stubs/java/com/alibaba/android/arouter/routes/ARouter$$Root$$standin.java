/*
 * The route table of the module stand-ins (standin.route.ModuleActivity): the groups
 * jalrorixGame and jalrorixEvaluation. /jalrorix/face_check is in the app's own group, which has
 * the app's table, so the path replace service of ARouter$$Providers$$standin leads it
 * to /jalrorixStandIn/face_check.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

import standin.route.ModuleActivity;

public class ARouter$$Root$$standin implements IRouteRoot {
    @Override
    public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
        routes.put("jalrorixGame", Game.class);
        routes.put("jalrorixEvaluation", Evaluation.class);
        routes.put("jalrorixStandIn", StandIn.class);
    }

    private static RouteMeta route(Class<?> activity, String path, String group) {
        return RouteMeta.build(RouteType.ACTIVITY, activity, path.toLowerCase(), group, null, -1, -2147483648);
    }

    public static class Game implements IRouteGroup {
        @Override
        public void loadInto(Map<String, RouteMeta> atlas) {
            atlas.put("/jalrorixGame/openLevelCard", route(ModuleActivity.OpenLevelCard.class, "/jalrorixGame/openLevelCard", "jalrorixGame"));
            atlas.put("/jalrorixGame/openLevelLine", route(ModuleActivity.OpenLevelLine.class, "/jalrorixGame/openLevelLine", "jalrorixGame"));
            atlas.put("/jalrorixGame/openPkRoom", route(ModuleActivity.OpenPkRoom.class, "/jalrorixGame/openPkRoom", "jalrorixGame"));
            atlas.put("/jalrorixGame/openGame", route(ModuleActivity.OpenGame.class, "/jalrorixGame/openGame", "jalrorixGame"));
        }
    }

    public static class Evaluation implements IRouteGroup {
        @Override
        public void loadInto(Map<String, RouteMeta> atlas) {
            atlas.put("/jalrorixEvaluation/openChineseTest", route(ModuleActivity.OpenChineseTest.class, "/jalrorixEvaluation/openChineseTest", "jalrorixEvaluation"));
            atlas.put("/jalrorixEvaluation/openEvaluation", route(ModuleActivity.OpenEvaluation.class, "/jalrorixEvaluation/openEvaluation", "jalrorixEvaluation"));
        }
    }

    public static class StandIn implements IRouteGroup {
        @Override
        public void loadInto(Map<String, RouteMeta> atlas) {
            atlas.put("/jalrorixStandIn/face_check", route(ModuleActivity.FaceCheck.class, "/jalrorixStandIn/face_check", "jalrorixStandIn"));
            atlas.put("/jalrorixStandIn/pathReplace", RouteMeta.build(RouteType.PROVIDER, ModuleActivity.PathReplace.class,
                    "/jalrorixstandin/pathreplace", "jalrorixStandIn", null, -1, -2147483648));
        }
    }
}
