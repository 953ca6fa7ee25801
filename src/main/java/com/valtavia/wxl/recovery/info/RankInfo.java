package com.valtavia.wxl.recovery.info;

/**
 * A row of the monthly rank (Recycle/getRankWeight).
 */
public class RankInfo {

    private int rank;
    private String avatar;
    private String nickname;
    private String sum_push_weight_to_unit;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSum_push_weight_to_unit() {
        return sum_push_weight_to_unit;
    }

    public void setSum_push_weight_to_unit(String sum_push_weight_to_unit) {
        this.sum_push_weight_to_unit = sum_push_weight_to_unit;
    }
}
