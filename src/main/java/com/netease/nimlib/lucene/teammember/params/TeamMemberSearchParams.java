/*
 * Collects the options for a team-member search: up to five keywords, how several keywords combine
 * (OR by default), a result cap of 10000, a sort type of 0, and which fields to match, with only
 * the team nickname on by default. Instances come from the constructors, the nested Builder, or
 * fromV2NIMParams, which copies the keyword list, match type and field flags from the V2 API
 * object. Lists passed in are copied into a new ArrayList, but getKeywordList returns that
 * internal list itself. isValid checks only the keywords and field flags.
 */
package com.netease.nimlib.lucene.teammember.params;

import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType;
import com.netease.nimlib.sdk.v2.team.params.V2NIMSearchTeamMemberParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 群成员搜索参数
 * 封装群成员搜索的所有参数，兼容V2 API结构
 */
public class TeamMemberSearchParams {

    /**
     * 搜索关键字列表
     */
    private List<String> keywordList;

    /**
     * 关键字匹配类型
     */
    private V2NIMSearchKeywordMathType keywordMatchType = V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR;

    /**
     * 搜索结果限制数量
     */
    private int limit = 10000;

    /**
     * 排序类型
     */
    private int sortType = 0;

    /**
     * 是否搜索群成员账号ID
     */
    private boolean searchAccountId = false;

    /**
     * 是否搜索群昵称
     */
    private boolean searchTeamNick = true;

    /**
     * 默认构造函数
     */
    public TeamMemberSearchParams() {
        this.keywordList = new ArrayList<>();
    }

    /**
     * 构造函数
     *
     * @param keywords 搜索关键字列表
     */
    public TeamMemberSearchParams(List<String> keywords) {
        // A null list becomes an empty one. Otherwise the elements are copied as given, so null or
        // blank keywords stay until isValid rejects them.
        this.keywordList = keywords != null ? new ArrayList<>(keywords) : new ArrayList<>();
    }

    /**
     * 构造函数
     *
     * @param keyword 单个搜索关键字
     */
    public TeamMemberSearchParams(String keyword) {
        // Delegating to the no-arg constructor makes sure the list exists before the add below.
        this();
        if (keyword != null) {
            // Unlike addKeyword, this stores the keyword untrimmed and keeps a blank one. For
            // example, "  " makes a one-element list that isValid later rejects.
            this.keywordList.add(keyword);
        }
    }

    /**
     * 构造函数
     *
     * @param keyword 搜索关键字
     * @param limit   限制数量
     */
    public TeamMemberSearchParams(String keyword, int limit) {
        this(keyword);
        this.limit = limit;
    }

    /**
     * 构造函数
     *
     * @param keywordList 搜索关键字列表
     * @param limit       限制数量
     */
    public TeamMemberSearchParams(List<String> keywordList, int limit) {
        this(keywordList);
        this.limit = limit;
    }

    public List<String> getKeywordList() {
        return keywordList;
    }

    public void setKeywordList(List<String> keywords) {
        // Same copy-or-empty rule as the list constructor, so later changes to the caller's list
        // do not reach this object.
        this.keywordList = keywords != null ? new ArrayList<>(keywords) : new ArrayList<>();
    }

    /**
     * 添加搜索关键字
     *
     * @param keyword 要添加的关键字
     */
    public void addKeyword(String keyword) {
        // Null and whitespace-only input is silently ignored; anything else is stored trimmed,
        // e.g. "  li " becomes "li".
        if (keyword != null && !keyword.trim().isEmpty()) {
            if (keywordList == null) {
                keywordList = new ArrayList<>();
            }
            keywordList.add(keyword.trim());
        }
    }

    /**
     * 获取关键字匹配类型
     *
     * @return 匹配类型
     */
    public V2NIMSearchKeywordMathType getKeywordMatchType() {
        return keywordMatchType;
    }

    public void setKeywordMatchType(V2NIMSearchKeywordMathType matchType) {
        // Null falls back to OR, so getKeywordMatchType never returns null.
        this.keywordMatchType = matchType != null ? 
            matchType : V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * 设置搜索结果限制数量
     *
     * @param limit 限制数量
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * 设置排序类型
     *
     * @param sortType 排序类型
     */
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public boolean isSearchAccountId() {
        return searchAccountId;
    }

    /**
     * 设置是否搜索群成员账号ID
     *
     * @param searchAccountId true表示搜索账号ID
     */
    public void setSearchAccountId(boolean searchAccountId) {
        this.searchAccountId = searchAccountId;
    }

    public boolean isSearchTeamNick() {
        return searchTeamNick;
    }

    /**
     * 设置是否搜索群昵称
     *
     * @param searchTeamNick true表示搜索群昵称
     */
    public void setSearchTeamNick(boolean searchTeamNick) {
        this.searchTeamNick = searchTeamNick;
    }

    /**
     * 检查参数是否有效
     *
     * @return true如果参数有效
     */
    public boolean isValid() {
        // Valid means 1 to 5 keywords, each with some non-whitespace text, plus at least one
        // search field turned on; limit and sortType are not looked at. Example: ["a", " "] fails
        // on the blank entry even though the size is fine.
        if (keywordList == null || keywordList.isEmpty()) {
            return false;
        }
        if (keywordList.size() > 5) {
            return false;
        }
        for (String keyword : keywordList) {
            if (keyword == null || keyword.trim().isEmpty()) {
                return false;
            }
        }
        // 至少要搜索一个字段
        return searchAccountId || searchTeamNick;
    }

    /**
     * 获取所有关键字的字符串表示
     *
     * @return 关键字字符串，用逗号分隔
     */
    public String getKeywordsString() {
        if (keywordList == null || keywordList.isEmpty()) {
            return "";
        }
        // Joins with a comma and a space, e.g. ["li", "wang"] gives "li, wang"; a null element
        // appears as the text null.
        return String.join(", ", keywordList);
    }

    /**
     * 从V2NIMSearchTeamMemberParams转换
     *
     * @param v2Params V2搜索群成员参数
     * @return TeamMemberSearchParams实例
     */
    public static TeamMemberSearchParams fromV2NIMParams(V2NIMSearchTeamMemberParams v2Params) {
        if (v2Params == null) {
            // Null input gives null rather than a default instance, so callers must check the
            // result.
            return null;
        }

        TeamMemberSearchParams params = new TeamMemberSearchParams();
        // Only the list, match type and two field flags are copied, so the result keeps the
        // default limit 10000 and sort type 0.
        params.setKeywordList(v2Params.getKeywordList());
        // Goes through the setter so that a null V2 match type becomes OR.
        params.setKeywordMatchType(v2Params.getKeywordMatchType());
        params.setSearchAccountId(v2Params.isSearchAccountId());
        params.setSearchTeamNick(v2Params.isSearchTeamNick());

        return params;
    }

    /**
     * 群成员搜索参数构建器
     */
    public static class Builder {
        /**
         * Each Builder creates one instance, and every builder call changes it directly.
         */
        private TeamMemberSearchParams params;

        public Builder() {
            this.params = new TeamMemberSearchParams();
        }

        public Builder keywordList(List<String> keywords) {
            params.setKeywordList(keywords);
            return this;
        }

        public Builder addKeyword(String keyword) {
            params.addKeyword(keyword);
            return this;
        }

        public Builder keywordMatchType(V2NIMSearchKeywordMathType type) {
            params.setKeywordMatchType(type);
            return this;
        }

        public Builder limit(int limit) {
            params.setLimit(limit);
            return this;
        }

        public Builder searchAccountId(boolean searchAccountId) {
            params.setSearchAccountId(searchAccountId);
            return this;
        }

        public Builder searchTeamNick(boolean searchTeamNick) {
            params.setSearchTeamNick(searchTeamNick);
            return this;
        }

        public TeamMemberSearchParams build() {
            // Returns the same object on every call, not a copy, so builder calls made after build
            // still change an instance already handed out.
            return params;
        }
    }
}
