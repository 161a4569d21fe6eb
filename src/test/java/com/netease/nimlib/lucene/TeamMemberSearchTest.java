/*
 * Drives the team-member Lucene index through its wrapper and its manager, under Robolectric with
 * a temporary data folder. Index writes are queued on the manager's private writeHandler, so
 * flush() reaches that Handler by reflection and idles its looper before any read. Searches go
 * through searchTeamMembersEx into a Transaction whose reply maps each team refer to its matching
 * members, and hits() flattens that map to sorted strings. docs() instead lists the raw index
 * records by account. The index keeps one record per account and nick, yet hits report every team
 * that member sits in.
 */
package com.netease.nimlib.lucene;

import static com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType.V2NIM_TEAM_TYPE_NORMAL;
import static com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType.V2NIM_TEAM_TYPE_SUPER;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.netease.nimlib.AppDirs;
import com.netease.nimlib.SDKCache;
import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.invocation.Transaction;
import com.netease.nimlib.lucene.teammember.LuceneTeamMemberSearchManager;
import com.netease.nimlib.lucene.teammember.LuceneTeamMemberSearchWrapper;
import com.netease.nimlib.lucene.teammember.model.TeamMemberSearchRecord;
import com.netease.nimlib.lucene.teammember.params.TeamMemberSearchParams;
import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType;
import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamMember;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeamRefer;
import com.netease.nimlib.sdk.v2.team.params.V2NIMSearchTeamMemberParams;
import com.netease.nimlib.superteam.SuperTeamDBHelperV2;
import com.netease.nimlib.team.TeamDBHelperV2;
import com.netease.nimlib.v2.team.impl.V2NIMTeamReferImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeamMemberSearchTest {
    /**
     * A1 and A2 are one account with one nick in two teams, so docs() shows a single record for
     * them while hits() reports both teams. C1 belongs to a super team and is saved through the
     * super-team helper.
     */
    private static final V2NIMTeamMember A1 = new V2NIMTeamMember("T1", "alice", "张小明");
    private static final V2NIMTeamMember A2 = new V2NIMTeamMember("T2", "alice", "张小明");
    private static final V2NIMTeamMember B1 = new V2NIMTeamMember("T1", "bob", "Bobby King");
    private static final V2NIMTeamMember C1 = new V2NIMTeamMember("S1", "carol", "李小红");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        SDKCache.setContext(RuntimeEnvironment.getApplication());
        // Account-ID matching starts off, and only accountIdMatchesOnlyWhenAskedAndEnabled turns
        // it on.
        SDKCache.setSearchAccountIdEnabled(false);
        AppDirs.dataDir = tmp.newFolder().getPath();
        // A fresh folder and a nanoTime-based account per test keep databases and index from
        // carrying over between tests.
        SDKCacheUI.setAccount("u" + System.nanoTime());
        TeamDBHelperV2.saveTeamMember(A1);
        TeamDBHelperV2.saveTeamMember(A2);
        TeamDBHelperV2.saveTeamMember(B1);
        SuperTeamDBHelperV2.saveSuperTeamMember(C1);
    }

    @After
    public void tearDown() {
        // Dropping the singleton after each test keeps the next test's getInstance from handing
        // back this test's manager.
        LuceneTeamMemberSearchManager.releaseInstance();
    }

    /** Runs every task queued on the member index's write thread. */
    private static void flush() throws Exception {
        Field field = LuceneTeamMemberSearchManager.class.getDeclaredField("writeHandler");
        field.setAccessible(true);
        // Without this idle, a search right after an update would run before the queued write and
        // see the old index.
        shadowOf(((Handler) field.get(LuceneTeamMemberSearchManager.getInstance())).getLooper()).idle();
    }

    private static void indexAll() throws Exception {
        LuceneTeamMemberSearchWrapper.batchUpdateTeamMemberIndex(asList(A1, A2, B1, C1));
        flush();
    }

    private static V2NIMTeamRefer refer(String id, V2NIMTeamType type) {
        return new V2NIMTeamReferImpl(id, type);
    }

    private static Set<String> set(String... items) {
        return new TreeSet<>(asList(items));
    }

    /** Wrapper search; each hit as "team/account", "super " before a super team. */
    @SuppressWarnings("unchecked")
    private static Set<String> hits(boolean all, boolean account, List<V2NIMTeamRefer> refers, String... keywords) {
        V2NIMSearchTeamMemberParams params = new V2NIMSearchTeamMemberParams();
        params.setKeywordList(asList(keywords));
        // With all set, the match type is V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD and every keyword
        // must match; otherwise it is OR, where any one keyword is enough.
        params.setKeywordMatchType(all ? V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD
                : V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR);
        params.setSearchAccountId(account);
        // A null list, as passed by hits(String...), applies no team filter.
        params.setTeamRefers(refers);
        Transaction transaction = new Transaction();
        LuceneTeamMemberSearchWrapper.searchTeamMembersEx(transaction, params);
        // The search completes inside the call with result 200, so the reply can be read at once.
        assertTrue(transaction.isDone());
        assertEquals(200, transaction.getResult());
        Set<String> hits = new TreeSet<>();
        for (Map.Entry<V2NIMTeamRefer, List<V2NIMTeamMember>> e : ((Map<V2NIMTeamRefer, List<V2NIMTeamMember>>) transaction.getReply()).entrySet()) {
            for (V2NIMTeamMember member : e.getValue()) {
                // Each member must sit under the refer of its own team, and the refer's type, not
                // the member, decides the super prefix.
                assertEquals(e.getKey().getTeamId(), member.getTeamId());
                String prefix = e.getKey().getTeamType() == V2NIM_TEAM_TYPE_SUPER ? "super " : "";
                hits.add(prefix + member.getTeamId() + "/" + member.getAccountId());
            }
        }
        return hits;
    }

    private static Set<String> hits(String... keywords) {
        return hits(false, false, null, keywords);
    }

    /** Index documents matched by account (the manager's own search), as sorted "account|nick". */
    private static List<String> docs(String... accounts) {
        TeamMemberSearchParams params = new TeamMemberSearchParams(asList(accounts));
        // Turning on account-ID search makes the keywords match account IDs, which is how docs()
        // selects records per account. Sorting removes any dependence on index order.
        params.setSearchAccountId(true);
        List<String> docs = new ArrayList<>();
        for (TeamMemberSearchRecord r : LuceneTeamMemberSearchManager.getInstance().searchTeamMembers(params)) {
            docs.add(r.getAccountId() + "|" + r.getTeamNick());
        }
        Collections.sort(docs);
        return docs;
    }

    @Test
    public void searchTeamMembersExGroupsPerTeamAndFiltersToGivenTeams() throws Exception {
        indexAll();
        // One index record for alice yields hits in both T1 and T2, and 小 also hits carol in super
        // team S1.
        assertEquals(set("T1/alice", "T2/alice", "super S1/carol"), hits("小"));
        // A refer must match both id and type: T1 passed as a super team drops alice's hit in
        // normal team T1, leaving T2 and S1.
        assertEquals(set("T2/alice", "super S1/carol"), hits(false, false,
                asList(refer("T2", V2NIM_TEAM_TYPE_NORMAL), refer("S1", V2NIM_TEAM_TYPE_SUPER), refer("T1", V2NIM_TEAM_TYPE_SUPER)), "小"));
    }

    @Test
    public void updatesKeepOneDocumentPerAccountAndNick() throws Exception {
        LuceneTeamMemberSearchWrapper.updateTeamMemberIndex(A1);
        LuceneTeamMemberSearchWrapper.updateTeamMemberIndex(A2);
        // B1 twice and the A1/A2 pair each collapse into one record, while alice's new nick Al in
        // T3 adds a second alice record, giving four in all.
        LuceneTeamMemberSearchWrapper.batchUpdateTeamMemberIndex(asList(B1, C1, B1, new V2NIMTeamMember("T3", "alice", "Al")));
        flush();
        assertEquals(asList("alice|Al", "alice|张小明", "bob|Bobby King", "carol|李小红"), docs("alice", "bob", "carol"));
    }

    @Test
    public void rebuildDeleteRebuildAccountAndClearRewriteTheIndex() throws Exception {
        LuceneTeamMemberSearchManager manager = LuceneTeamMemberSearchManager.getInstance();
        manager.updateTeamMemberIndex(C1);
        // rebuildIndex replaces the whole index, so carol's record written just before disappears.
        manager.rebuildIndex(asList(A1, A2, B1));
        flush();
        assertEquals(asList("alice|张小明", "bob|Bobby King"), docs("alice", "bob", "carol"));
        // This member's team and nick differ from alice's record, yet the record is removed, so
        // this delete matches on account alone.
        manager.deleteTeamMemberIndex(new V2NIMTeamMember("T9", "alice", "other"));
        flush();
        assertEquals(asList("bob|Bobby King"), docs("alice", "bob", "carol"));
        // Only bob's entries are written and his old Bobby King record goes; A1 in the list adds
        // nothing for alice.
        manager.rebuildAccountIndex("bob", asList(A1, new V2NIMTeamMember("T1", "bob", "Robert"), new V2NIMTeamMember("T2", "bob", "Rob")));
        flush();
        assertEquals(asList("bob|Rob", "bob|Robert"), docs("alice", "bob", "carol"));
        manager.clearAllIndex();
        flush();
        assertEquals(emptyList(), docs("alice", "bob", "carol"));
    }

    @Test
    public void releaseWritesTheQueuedUpdatesBeforeClosing() {
        for (int i = 0; i < 40; i++) {
            // There is no flush here, so all 40 updates are still queued when releaseInstance
            // runs.
            LuceneTeamMemberSearchWrapper.updateTeamMemberIndex(new V2NIMTeamMember("T1", "m" + i, "nick" + i));
        }
        LuceneTeamMemberSearchManager.releaseInstance();
        // docs("m") must return all 40 records m0 to m39, which proves the queued writes reached
        // the index before it closed.
        assertEquals(40, docs("m").size());
    }

    @Test
    public void nickMatchesChinesePhraseWordPrefixPinyinAndInitials() throws Exception {
        indexAll();
        assertEquals(set("T1/alice", "T2/alice"), hits("小明"));
        // 张明 skips 小, and characters that are not adjacent do not match, so Chinese keywords act
        // as phrases.
        assertEquals(set(), hits("张明"));
        assertEquals(set("T1/bob"), hits("KING"));
        // obby lies inside Bobby but not at a word start, so English keywords match only word
        // prefixes.
        assertEquals(set(), hits("obby"));
        // A full-pinyin prefix, the initials, a prefix starting at the second syllable and a
        // single syllable all find 张小明.
        for (String pinyin : asList("zhangxiao", "zxm", "xiaom", "ming")) {
            assertEquals(pinyin, set("T1/alice", "T2/alice"), hits(pinyin));
        }
        assertEquals(set("super S1/carol"), hits("lxh"));
    }

    @Test
    public void keywordsMatchAnyOrAll() throws Exception {
        indexAll();
        // With OR, each keyword finds its own member.
        assertEquals(set("T1/alice", "T2/alice", "T1/bob"), hits("小明", "bobby"));
        // With ADD, no nick contains both keywords, so nothing matches.
        assertEquals(set(), hits(true, false, null, "小明", "bobby"));
        // Pinyin and Chinese keywords may be mixed under ADD, and here both hit 张小明.
        assertEquals(set("T1/alice", "T2/alice"), hits(true, false, null, "zhang", "小明"));
    }

    @Test
    public void accountIdMatchesOnlyWhenAskedAndEnabled() throws Exception {
        indexAll();
        // The params flag alone does nothing while the SDK setting is off. With both on, car
        // matches carol's account; with the setting on but the flag off, it matches nothing.
        assertEquals(set(), hits(false, true, null, "car"));
        SDKCache.setSearchAccountIdEnabled(true);
        assertEquals(set("super S1/carol"), hits(false, true, null, "car"));
        assertEquals(set(), hits(false, false, null, "car"));
    }

    @Test
    public void renamedNickNoLongerMatches() throws Exception {
        indexAll();
        V2NIMTeamMember renamed = new V2NIMTeamMember("T1", "alice", "王大锤");
        TeamDBHelperV2.saveTeamMember(renamed);
        LuceneTeamMemberSearchWrapper.updateTeamMemberIndex(renamed);
        flush();
        // After the update, T1/alice carries only the new nick, while T2/alice keeps 张小明 and still
        // matches.
        assertEquals(set("T2/alice"), hits("小明"));
        assertEquals(set("T1/alice"), hits("大锤"));
    }
}
