package com.valtavia.wxl.recovery.info;

/**
 * A row of the monthly rank (Recycle/getRankWeight).
 */
public class RankInfo {

    public int rank;
    public String avatar;
    public String nickname;
    public String sum_push_weight_to_unit;
}
