package ai.melsara.mirage.core

/**
 * Recognized recording scenarios, each tagged with its [Kind]: scam types,
 * sales calls and the non-scam scenes. UNKNOWN means nothing is recognized
 * yet — NOT a basis to assume scam.
 */
enum class Scenario(val kind: Kind) {
    /**
     * UNKNOWN must remain distinct from the scam kinds so an unrecognized call never reads as a
     * scam.
     */
    UNKNOWN(Kind.UNKNOWN),
    OFFICIAL(Kind.SCAM),     // 仿冒公检法/政府/使领馆
    PARCEL(Kind.SCAM),       // 海关/包裹被扣
    BANK(Kind.SCAM),         // 冒充银行/支付平台
    INVESTMENT(Kind.SCAM),   // 虚假投资/虚拟币
    REFUND(Kind.SCAM),       // 退款/理赔
    JOB(Kind.SCAM),          // 兼职刷单
    KIN(Kind.SCAM),          // 冒充亲友出事
    /**
     * The scenarios from here through SURVEY are sales and service calls; they are tagged apart
     * from scams so that callers can weigh them differently.
     */
    TELECOM(Kind.SALES),     // 电信/宽带/套餐
    INSURANCE(Kind.SALES),   // 保险/医疗/年金
    PROPERTY(Kind.SALES),    // 楼盘/按揭
    LOAN(Kind.SALES),        // 贷款/财务
    BEAUTY(Kind.SALES),      // 美容/健身
    SURVEY(Kind.SALES),      // 问卷/调查
    WORK(Kind.WORK),         // 工作/商务
    DELIVERY(Kind.DELIVERY), // 外卖/快递/上门订单
    PERSONAL(Kind.PERSONAL); // 生活熟人
}
