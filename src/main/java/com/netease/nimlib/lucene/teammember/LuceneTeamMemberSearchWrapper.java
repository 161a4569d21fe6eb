/*
 * Runs a keyword search over team members and keeps the team member search index up to date.
 * searchTeamMembersEx turns the public request into internal search params and searches the index
 * for (account id, team nick) pairs. It then loads the full members for those pairs from both the
 * normal team and super team tables and groups them by team refer, optionally limited to the
 * requested teams. Every path past the null transaction check ends by replying on the given
 * transaction. The two update methods only forward members to the search manager so that their
 * nicks become searchable.
 */
package com.netease.nimlib.lucene.teammember;

import android.text.TextUtils;
import android.util.Pair;

import com.netease.nimlib.SDKCache;
import com.netease.nimlib.invocation.Transaction;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.lucene.teammember.model.TeamMemberSearchRecord;
import com.netease.nimlib.lucene.teammember.params.TeamMemberSearchParams;
import com.netease.nimlib.sdk.v2.V2NIMErrorCode;
import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamMember;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamRefer;
import com.netease.nimlib.sdk.v2.team.params.V2NIMSearchTeamMemberParams;
import com.netease.nimlib.superteam.SuperTeamDBHelperV2;
import com.netease.nimlib.team.TeamDBHelperV2;
import com.netease.nimlib.v2.team.impl.V2NIMTeamReferImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LuceneTeamMemberSearchWrapper {
    private static final String TAG = "LuceneTeamMemberSearchWrapper";

    private LuceneTeamMemberSearchWrapper() {
    }

    /**
     * The transaction must be non-null, or the call only logs and no reply is ever sent. The reply
     * maps each team refer to its matching members; an empty map with the success code means
     * nothing matched or the params were rejected.
     */
    public static void searchTeamMembersEx(Transaction transaction, V2NIMSearchTeamMemberParams searchParams) {
        if (transaction == null) {
            NimLog.e(TAG, "searchTeamMembersEx: transaction is null");
            return;
        }

        // The finally block reads all three values, so they are set before the try; only an
        // exception changes the code from success.
        Map<V2NIMTeamRefer, List<V2NIMTeamMember>> reply = new HashMap<>();
        int resultCode = V2NIMErrorCode.V2NIM_ERROR_CODE_SUCCESS.getCode();
        String errorMsg = "";

        try {
            // Returning here still runs finally, so invalid params yield an empty reply with the
            // success code, not an error.
            if (searchParams == null || !searchParams.isValid()) {
                NimLog.i(TAG, "searchTeamMembersEx: invalid search params");
                return;
            }

            TeamMemberSearchParams tmSearchParams = convertToInternalParams(searchParams);
            // convertToInternalParams catches its own exceptions and returns null, so a conversion
            // failure also ends as an empty successful reply rather than an internal error.
            if (tmSearchParams == null || !tmSearchParams.isValid()) {
                NimLog.w(TAG, "searchTeamMembersEx: failed to convert params");
                return;
            }

            List<TeamMemberSearchRecord> searchRecords = LuceneTeamMemberSearchManager
                    .getInstance().searchTeamMembers(tmSearchParams);

            if (searchRecords.isEmpty()) {
                NimLog.i(TAG, "searchTeamMembersEx: no search results found");
                return;
            }

            // 提取所有匹配到的账号ID和群昵称（用于数据库查询）
            List<Pair<String, String>> accountInfoPairs = new ArrayList<>();
            for (TeamMemberSearchRecord record : searchRecords) {
                // Records with an empty account id are dropped; the nick may be null and is passed
                // on unchanged, so record (u1, null) becomes pair (u1, null).
                if (record != null && !TextUtils.isEmpty(record.getAccountId())) {
                    accountInfoPairs.add(new Pair<>(record.getAccountId(), record.getTeamNick()));
                }
            }

            if (accountInfoPairs.isEmpty()) {
                NimLog.i(TAG, "searchTeamMembersEx: no valid account ids found");
                return;
            }

            // 获取群ID过滤集合
            Set<V2NIMTeamRefer> allowTeamRefers = null;
            // A null or empty teamRefers list means no team filter, so allowTeamRefers stays null
            // and every team found is kept.
            if (searchParams.getTeamRefers() != null && !searchParams.getTeamRefers().isEmpty()) {
                allowTeamRefers = new HashSet<>(searchParams.getTeamRefers());
            }

            // 直接从普通群表查询完整的群成员信息
            Map<String, List<V2NIMTeamMember>> teamMemberMap = TeamDBHelperV2.queryTeamMemberMapByNicks(accountInfoPairs);
            
            // 直接从超级群表查询完整的群成员信息
            Map<String, List<V2NIMTeamMember>> superTeamMemberMap = SuperTeamDBHelperV2.queryTeamMemberMapByNicks(accountInfoPairs);

            // 处理普通群成员结果
            mergeTeamMemberResults(reply, teamMemberMap, allowTeamRefers);
            
            // 处理超级群成员结果
            mergeSuperTeamMemberResults(reply, superTeamMemberMap, allowTeamRefers);

            NimLog.i(TAG, "searchTeamMembersEx: found " + countTotalMembers(reply) + " members in " + reply.size() + " teams for keywords: " + searchParams.getKeywordList());

        } catch (Exception e) {
            resultCode = V2NIMErrorCode.V2NIM_ERROR_CODE_INTERNAL.getCode();
            errorMsg = "searchTeamMembersEx error " + e.getMessage();
            NimLog.e(TAG, "searchTeamMembersEx error", e);
        } finally {
            // This runs for every outcome past the null transaction check, so the caller is always
            // answered. If an exception is thrown during merging, the reply still holds the teams
            // merged before the failure.
            transaction.setReply(reply)
                       .setResult(resultCode, errorMsg)
                       .done();
        }
    }

    /**
     * Copies the keywords and match type from the request, and always sets the limit to
     * MAX_QUERY_LIMIT whatever the request asks. Account id search needs both the request flag and
     * the SDK-wide switch: a request of true with the switch off gives false. Nick search follows
     * the request alone.
     */
    private static TeamMemberSearchParams convertToInternalParams(V2NIMSearchTeamMemberParams searchParams) {
        try {
            TeamMemberSearchParams params = new TeamMemberSearchParams();
            
            // 设置关键字列表
            params.setKeywordList(searchParams.getKeywordList());
            
            // 设置关键字匹配类型
            params.setKeywordMatchType(searchParams.getKeywordMatchType());
            
            // 设置搜索位置
            params.setSearchAccountId(searchParams.isSearchAccountId() && SDKCache.isSearchAccountIdEnabled());
            params.setSearchTeamNick(searchParams.isSearchTeamNick());
            
            // 设置查询上限
            params.setLimit(LuceneTeamMemberSearchManager.MAX_QUERY_LIMIT);

            return params;

        } catch (Exception e) {
            NimLog.e(TAG, "convertToInternalParams error", e);
            return null;
        }
    }

    // ==================== 结果处理 ====================

    private static void mergeTeamMemberResults(Map<V2NIMTeamRefer, List<V2NIMTeamMember>> result,
                                                Map<String, List<V2NIMTeamMember>> teamMemberMap,
                                                Set<V2NIMTeamRefer> allowTeamRefers) {
        // Each teamId key from the normal table becomes a normal-type refer. Entries with a null
        // or empty member list are skipped, and put replaces any value already stored under an
        // equal key.
        if (teamMemberMap == null || teamMemberMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<V2NIMTeamMember>> entry : teamMemberMap.entrySet()) {
            String teamId = entry.getKey();
            List<V2NIMTeamMember> members = entry.getValue();
            
            if (members == null || members.isEmpty()) {
                continue;
            }

            // The type is fixed to normal because these rows come from the normal team table, so
            // the filter admits them only through requested refers of that type.
            V2NIMTeamType teamType = V2NIMTeamType.V2NIM_TEAM_TYPE_NORMAL;
            
            // 过滤：如果提供了群ID列表过滤，且当前群不在列表中，则跳过
            if (allowTeamRefers != null && !containsTeamRefer(allowTeamRefers, teamId, teamType)) {
                continue;
            }

            V2NIMTeamRefer teamRefer = createTeamRefer(teamId, teamType);
            result.put(teamRefer, members);
        }
    }

    private static void mergeSuperTeamMemberResults(Map<V2NIMTeamRefer, List<V2NIMTeamMember>> result,
                                                     Map<String, List<V2NIMTeamMember>> superTeamMemberMap,
                                                     Set<V2NIMTeamRefer> allowTeamRefers) {
        // Same steps as the normal merge, but every key is tagged super, so a requested normal
        // refer never admits a super team with the same id.
        if (superTeamMemberMap == null || superTeamMemberMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<V2NIMTeamMember>> entry : superTeamMemberMap.entrySet()) {
            String teamId = entry.getKey();
            List<V2NIMTeamMember> members = entry.getValue();
            
            if (members == null || members.isEmpty()) {
                continue;
            }

            V2NIMTeamType teamType = V2NIMTeamType.V2NIM_TEAM_TYPE_SUPER;
            
            // 过滤：如果提供了群ID列表过滤，且当前群不在列表中，则跳过
            if (allowTeamRefers != null && !containsTeamRefer(allowTeamRefers, teamId, teamType)) {
                continue;
            }

            V2NIMTeamRefer teamRefer = createTeamRefer(teamId, teamType);
            // 注意：超级群使用不同的 key，避免与普通群冲突
            result.put(teamRefer, members);
        }
    }

    /**
     * Matches by team type and id through a linear scan of the set rather than Set.contains, so
     * the result does not depend on how the refer type defines equals and hashCode. A null or
     * empty set matches nothing.
     */
    private static boolean containsTeamRefer(Set<V2NIMTeamRefer> teamRefers, 
                                              String teamId, 
                                              V2NIMTeamType teamType) {
        if (teamRefers == null || teamRefers.isEmpty()) {
            return false;
        }
        for (V2NIMTeamRefer teamRefer : teamRefers) {
            // Two null ids match each other; otherwise ids are compared with equals, so (t1,
            // SUPER) matches only a refer whose id is t1 and whose type is SUPER.
            if (teamRefer != null
                && teamType == teamRefer.getTeamType()
                && ((teamId == null && teamRefer.getTeamId() == null) || (teamId != null && teamId.equals(teamRefer.getTeamId())))) {
                return true;
            }
        }
        return false;
    }

    private static V2NIMTeamRefer createTeamRefer(final String teamId, final V2NIMTeamType teamType) {
        return new V2NIMTeamReferImpl(teamId, teamType);
    }

    /**
     * Sums the list sizes and counts a null list as zero, so lists of 2 and 3 give 5.
     */
    private static int countTotalMembers(Map<V2NIMTeamRefer, List<V2NIMTeamMember>> resultMap) {
        int count = 0;
        for (List<V2NIMTeamMember> members : resultMap.values()) {
            if (members != null) {
                count += members.size();
            }
        }
        return count;
    }

    /**
     * 更新单条群成员索引
     */
    public static void updateTeamMemberIndex(V2NIMTeamMember teamMember) {
        if (teamMember == null) {
            NimLog.w(TAG, "updateTeamMemberIndex: teamMember is null");
            return;
        }

        // Index failures are logged and swallowed, so a caller that is updating member data never
        // gets an exception from the search index.
        try {
            LuceneTeamMemberSearchManager.getInstance().updateTeamMemberIndex(teamMember);
            NimLog.i(TAG, "updateTeamMemberIndex: updated teamId:" + teamMember.getTeamId() + " accountId:" + teamMember.getAccountId() + " teamNick:" + teamMember.getTeamNick());
        } catch (Exception e) {
            NimLog.e(TAG, "batchUpdateTeamMemberIndex error", e);
        }
    }

    /**
     * 批量更新群成员索引
     */
    public static void batchUpdateTeamMemberIndex(List<V2NIMTeamMember> teamMembers) {
        // Null or empty lists never reach the manager; as with the single update, exceptions are
        // logged, not thrown.
        if (teamMembers == null || teamMembers.isEmpty()) {
            NimLog.i(TAG, "batchUpdateTeamMemberIndex: empty teamMembers");
            return;
        }

        try {
            LuceneTeamMemberSearchManager.getInstance().batchUpdateTeamMemberIndex(teamMembers);
            NimLog.i(TAG, "batchUpdateTeamMemberIndex: updated " + teamMembers.size() + " records");
        } catch (Exception e) {
            NimLog.e(TAG, "batchUpdateTeamMemberIndex error", e);
        }
    }

}
