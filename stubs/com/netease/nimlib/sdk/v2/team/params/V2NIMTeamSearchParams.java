// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.sdk.v2.team.params;

import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType;
import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;

import java.util.List;

/**
 * Stand-in for the IM SDK's V2NIMTeamSearchParams: the conditions of a local team-name search.
 */
public class V2NIMTeamSearchParams {
    private List<String> keywordList;
    private V2NIMSearchKeywordMathType keywordMatchType = V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR;
    private List<V2NIMTeamType> teamTypes;
    private int limit;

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

    /** the team types to search, null or empty for all */
    public List<V2NIMTeamType> getTeamTypes() {
        return teamTypes;
    }

    public void setTeamTypes(List<V2NIMTeamType> teamTypes) {
        this.teamTypes = teamTypes;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
