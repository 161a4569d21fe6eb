/*
 * Holds one team-member search hit: an account ID, an optional team nickname, a relevance score
 * and an untyped reference to the matched index document, all set through constructors or setters
 * without checks. Readers pick a label with getDisplayName, filter with isValid, and compare hits
 * by account ID and nickname only, so score and document do not affect equality or hashing.
 */
package com.netease.nimlib.lucene.teammember.model;

import android.text.TextUtils;

/**
 * 群成员搜索记录
 * 封装群成员搜索结果的数据模型
 */
public class TeamMemberSearchRecord {

    /**
     * 用户账号ID
     */
    private String accountId;

    /**
     * 群昵称
     */
    private String teamNick;

    /**
     * 搜索结果Document引用
     */
    private Object luceneDoc;

    /**
     * 搜索相关性得分
     */
    private float searchScore;

    /**
     * 默认构造函数
     */
    public TeamMemberSearchRecord() {
    }

    /**
     * 构造函数
     *
     * @param accountId 用户账号ID
     */
    public TeamMemberSearchRecord(String accountId) {
        this.accountId = accountId;
    }

    /**
     * 构造函数
     *
     * @param accountId 用户账号ID
     * @param teamNick  群昵称
     */
    public TeamMemberSearchRecord(String accountId, String teamNick) {
        this.accountId = accountId;
        this.teamNick = teamNick;
    }

    /**
     * 构造函数
     *
     * @param accountId 用户账号ID
     * @param teamNick  群昵称
     * @param score     搜索相关性得分
     */
    public TeamMemberSearchRecord(String accountId, String teamNick, float score) {
        this.accountId = accountId;
        this.teamNick = teamNick;
        this.searchScore = score;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * 获取Lucene搜索结果Document
     *
     * @return Lucene Document对象
     */
    public Object getLuceneDoc() {
        return luceneDoc;
    }

    /**
     * 设置Lucene搜索结果Document
     *
     * @param document Lucene Document对象
     */
    public void setLuceneDoc(Object document) {
        this.luceneDoc = document;
    }

    /**
     * 获取搜索相关性得分
     *
     * @return 搜索得分
     */
    public float getSearchScore() {
        return searchScore;
    }

    /**
     * 设置搜索相关性得分
     *
     * @param score 搜索得分
     */
    public void setSearchScore(float score) {
        this.searchScore = score;
    }

    /**
     * 获取群昵称
     *
     * @return 群昵称
     */
    public String getTeamNick() {
        return teamNick;
    }

    /**
     * 设置群昵称
     *
     * @param nick 群昵称
     */
    public void setTeamNick(String nick) {
        this.teamNick = nick;
    }

    /**
     * 获取显示名称（优先显示群昵称，否则显示账号ID）
     *
     * @return 显示名称
     */
    public String getDisplayName() {
        // The nickname wins when it is non-null and non-empty. Otherwise the account ID is used,
        // and an empty string when that is null too, so callers never get null. Example: nick ""
        // and account "u1" gives "u1".
        if (!TextUtils.isEmpty(teamNick)) {
            return teamNick;
        }
        return accountId != null ? accountId : "";
    }

    /**
     * 检查是否有效的搜索记录
     *
     * @return true如果搜索记录有效
     */
    public boolean isValid() {
        // A null or empty account ID makes the record unusable; the nickname and score play no
        // part.
        return !TextUtils.isEmpty(accountId);
    }

    /**
     * 检查是否有群昵称
     *
     * @return true如果设置了群昵称
     */
    public boolean hasTeamNick() {
        return !TextUtils.isEmpty(teamNick);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Compares the exact class rather than using instanceof, so a subclass instance never
        // equals a plain record.
        if (obj == null || getClass() != obj.getClass()) return false;
        TeamMemberSearchRecord other = (TeamMemberSearchRecord) obj;
        // TextUtils.equals treats two nulls as equal. searchScore and luceneDoc are ignored, so
        // the same member found with different scores compares equal.
        return TextUtils.equals(accountId, other.accountId) &&
               TextUtils.equals(teamNick, other.teamNick);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, with 0 for null, so equal records get equal
        // hashes; a change to either method needs the same change in the other.
        int result = accountId != null ? accountId.hashCode() : 0;
        result = 31 * result + (teamNick != null ? teamNick.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // luceneDoc is left out, and null fields print as the text null.
        return "TeamMemberSearchRecord{" +
                "accountId='" + accountId + '\'' +
                ", teamNick='" + teamNick + '\'' +
                ", searchScore=" + searchScore +
                '}';
    }
}
