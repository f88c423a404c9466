/*
 * Default hooks for main/sub plugins: an empty parameter map with room for two entries, and a
 * pre-click step that does nothing.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * 主子控制插件接口
 */
public interface IBgmdMainSubPlugin {


    //往子模型下分布的构造参数
    default Map<String, Object> getMainSubParams(Object orgOrgains){
        return new HashMap<>(2);
    }

    default void mainSubReadyForDataBeforeItemClick() {

    }

}
