/*
 * Adds five activity routes to the given table, each keyed by a path under "/jalrorixWangXiao/".
 * The path and group stored inside every RouteMeta use another, all-lowercase group string, so
 * code that reads the meta's own path or group sees that string rather than the key's prefix.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.jalrorix.wangxiao.ExerciseReviewActivity;
import com.jalrorix.wangxiao.MemberMatchActivity;
import com.jalrorix.wangxiao.ReviewActivity;
import com.jalrorix.wangxiao.VerifyExerciseActivity;
import com.jalrorix.wangxiao.WangXiaoActivity;

import java.util.Map;

/**
 * Group "jalrorixWangXiao". The stored group name is lowercased to "namiboxwangxiao", while the key
 * prefix keeps its capitals.
 */
public class ARouter$$Group$$jalrorixWangXiao implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // ARouter$$Root$$wangxiao registers this group under the key "jalrorixWangXiao".
    atlas.put("/jalrorixWangXiao/exerciseReview", RouteMeta.build(RouteType.ACTIVITY, ExerciseReviewActivity.class, "/namiboxwangxiao/exercisereview", "namiboxwangxiao", null, -1, -2147483648));
    atlas.put("/jalrorixWangXiao/memberMatch", RouteMeta.build(RouteType.ACTIVITY, MemberMatchActivity.class, "/namiboxwangxiao/membermatch", "namiboxwangxiao", null, -1, -2147483648));
    // The key segment "openClass" leads to WangXiaoActivity, so route names here do not follow
    // class names; match on the key.
    atlas.put("/jalrorixWangXiao/openClass", RouteMeta.build(RouteType.ACTIVITY, WangXiaoActivity.class, "/namiboxwangxiao/openclass", "namiboxwangxiao", null, -1, -2147483648));
    // "reviewClass" opens ReviewActivity while "exerciseReview" opens ExerciseReviewActivity; the
    // two keys differ only in word order.
    atlas.put("/jalrorixWangXiao/reviewClass", RouteMeta.build(RouteType.ACTIVITY, ReviewActivity.class, "/namiboxwangxiao/reviewclass", "namiboxwangxiao", null, -1, -2147483648));
    atlas.put("/jalrorixWangXiao/verifyExercise", RouteMeta.build(RouteType.ACTIVITY, VerifyExerciseActivity.class, "/namiboxwangxiao/verifyexercise", "namiboxwangxiao", null, -1, -2147483648));
  }
}
