// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2.team.params;

import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamRefer;

import java.util.List;

/**
 * Stand-in for the IM SDK's V2NIMSearchTeamMemberParams: the conditions of a local team member
 * search.
 */
public class V2NIMSearchTeamMemberParams {
    private List<String> keywordList;
    private V2NIMSearchKeywordMathType keywordMatchType = V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR;
    private boolean searchAccountId;
    private boolean searchTeamNick = true;
    private List<V2NIMTeamRefer> teamRefers;

    /**
     * Valid with at least one keyword and at least one of account id and team nick to search.
     */
    public boolean isValid() {
        return keywordList != null && !keywordList.isEmpty() && (searchAccountId || searchTeamNick);
    }

    public List<String> getKeywordList() {
        return keywordList;
    }

    public void setKeywordList(List<String> keywordList) {
        this.keywordList = keywordList;
    }

    public V2NIMSearchKeywordMathType getKeywordMatchType() {
        return keywordMatchType;
    }

    public void setKeywordMatchType(V2NIMSearchKeywordMathType keywordMatchType) {
        this.keywordMatchType = keywordMatchType;
    }

    public boolean isSearchAccountId() {
        return searchAccountId;
    }

    public void setSearchAccountId(boolean searchAccountId) {
        this.searchAccountId = searchAccountId;
    }

    public boolean isSearchTeamNick() {
        return searchTeamNick;
    }

    public void setSearchTeamNick(boolean searchTeamNick) {
        this.searchTeamNick = searchTeamNick;
    }

    /** the teams to search in, null or empty for all */
    public List<V2NIMTeamRefer> getTeamRefers() {
        return teamRefers;
    }

    public void setTeamRefers(List<V2NIMTeamRefer> teamRefers) {
        this.teamRefers = teamRefers;
    }
}
