/*
 * Registry that activity-result handlers join and leave; ConfigInfo is registered before
 * startActivityForResult.
 */
package com.fenrovan.yuki.gamedebugconfig;

public interface IActivityHost {
    public void Regist(IActivityData activityData);
    public void UnRegist(IActivityData activityData);
}
