/*
 * Names shared by the push management code: the HTTP path of a push server's endpoint, cache
 * region and key names, job group names, and the action values a request can carry.
 */
package com.ai.ipu.push.mgmt.util;

public class PushMgmtConstant {
    public static final String PUSH_CONTEXT_PATH = "/push";
    public static final String SERVER_REGISTER_KEY = "serverRegisterKey";
    public static final String DETECT_TOPIC = "detect_topic";

    public static String QUARTZ_JOB_GROUP = "push_job";
    public static String QUARTZ_TRIGGER_GROUP = "push_trigger";

    //缓存前缀
    public static String CACHE_CLIENT_ROUTE = "client_route";
    /**
     * Cache region for the shared push server list; MEM_PUSH_SERVER_KEY holds the list and
     * IS_CHANGE_KEY its version key inside it.
     */
    public static String CACHE_PUSH_SERVER_ROUTE = "pushServer_route";
    public static String MEM_PUSH_SERVER_KEY = "memPushServerKey";
    public static String IS_CHANGE_KEY = "isChangeKey";

    /**
     * Values go in the action form field of POSTs to PUSH_CONTEXT_PATH on a push server;
     * LoadBalanceManager sends DisconnectById and QueryLimitHost.
     */
    public static class PushAction {
        //发布消息给所有
        public static String NotifyAll = "NotifyAll";
        //发布消息根据主题
        public static String NotifyByTopic = "NotifyByTopic";
        //发布消息根据mqtt客户端id
        public static String NotifyById = "NotifyById";
        //断开所有服务端链接，触发重连
        public static String DisconnectAll = "DisconnectAll";
        //断开指定客户端链接，触发重连
        public static String DisconnectById = "DisconnectById";
        //推送服务统计
        public static String PushServerStats = "PushServerStats";
        //单类推送服务统计
        public static String PushServerStatsByGroup = "PushServerStatsByGroup";
        //查询塞满的服务列表
        public static String QueryLimitHost = "QueryLimitHost";
        //提取消息监控
        public static String TakeMessageCount = "TakeMessageCount";

        //日志开关
        public static String EnableLog = "EnableLog";
        //日志开关
        public static String DisableLog = "DisableLog";
    }
}
