/*
 * Drives the team-name Lucene index manager under Robolectric with a temporary data folder. The
 * manager runs sync, rename and delete-all tasks on its private writeHandler, and run() reaches
 * that Handler by reflection to advance its looper clock. Sync is delayed, so it needs the clock
 * moved forward, while the other tasks run with run(0). setUp saves two normal and two super teams
 * with rising times, and each search result lists the newest team first. Searches go through
 * searchTeamsByName into a Transaction whose reply carries the teams and a next-page token.
 */
package com.netease.nimlib.lucene;

import static com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD;
import static com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType.V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR;
import static com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType.V2NIM_TEAM_TYPE_NORMAL;
import static com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType.V2NIM_TEAM_TYPE_SUPER;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.netease.nimlib.AppDirs;
import com.netease.nimlib.SDKCache;
import com.netease.nimlib.SDKCacheUI;
import com.netease.nimlib.invocation.Transaction;
import com.netease.nimlib.lucene.team.index.LuceneIndexTeamManager;
import com.netease.nimlib.lucene.team.index.TeamLuceneIndex;
import com.netease.nimlib.sdk.v2.message.enums.V2NIMSearchKeywordMathType;
import com.netease.nimlib.sdk.v2.team.enums.V2NIMTeamType;
import com.netease.nimlib.sdk.v2.team.model.V2NIMTeam;
import com.netease.nimlib.sdk.v2.team.params.V2NIMTeamSearchParams;
import com.netease.nimlib.search.helper.TeamIndexHelper;
import com.netease.nimlib.search.model.team.NIMTeamIndexRecord;
import com.netease.nimlib.superteam.SuperTeamDBHelperV2;
import com.netease.nimlib.superteam.SuperTeamImpl;
import com.netease.nimlib.team.TeamDBHelperV2;
import com.netease.nimlib.team.TeamImpl;
import com.netease.nimlib.v2.team.impl.V2NIMTeamImpl;
import com.netease.nimlib.v2.team.impl.result.V2NIMTeamSearchResultImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeamSearchTest {
    private static final V2NIMSearchKeywordMathType OR = V2NIM_SEARCH_KEYWORD_MATH_TYPE_OR;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LuceneIndexTeamManager manager;

    @Before
    public void setUp() throws Exception {
        SDKCache.setContext(RuntimeEnvironment.getApplication());
        AppDirs.dataDir = tmp.newFolder().getPath();
        SDKCacheUI.setAccount("u" + System.nanoTime());
        // Times 1000 to 4000 fix the result order newest first: S2, S1, N2, N1.
        team("N1", "张三朋友", 1000);
        team("N2", "Alpha Team", 2000);
        superTeam("S1", "李四朋友", 3000);
        superTeam("S2", "Beta 张三", 4000);
        manager = LuceneIndexTeamManager.getInstance();
    }

    @After
    public void tearDown() {
        // Dropping the singleton keeps the next test from reusing this manager.
        LuceneIndexTeamManager.releaseInstance();
    }

    private static void team(String id, String name, long time) {
        TeamDBHelperV2.saveTeam(new TeamImpl(id, name, time));
    }

    private static void superTeam(String id, String name, long time) {
        SuperTeamDBHelperV2.saveSuperTeam(new SuperTeamImpl(id, name, time));
    }

    /** Lets the write thread's clock run ms forward and runs every task then due. */
    private void run(long ms) throws Exception {
        Field field = LuceneIndexTeamManager.class.getDeclaredField("writeHandler");
        field.setAccessible(true);
        // idleFor moves the looper's clock as well as running the tasks that fall due, and the
        // delayed sync depends on that.
        shadowOf(((Handler) field.get(manager)).getLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void sync() throws Exception {
        manager.addSyncTask();
        // 1000 ms covers the sync delay measured in syncIsDebouncedAndReadsNewRowsPerTeamType.
        run(1000);
    }

    private static V2NIMTeamSearchParams params(V2NIMSearchKeywordMathType match, List<V2NIMTeamType> types, int limit, String... keywords) {
        V2NIMTeamSearchParams params = new V2NIMTeamSearchParams();
        params.setKeywordList(asList(keywords));
        params.setKeywordMatchType(match);
        params.setTeamTypes(types);
        params.setLimit(limit);
        return params;
    }

    private static List<String> ids(List<? extends V2NIMTeam> teams) {
        List<String> ids = new ArrayList<>();
        for (V2NIMTeam team : teams) {
            ids.add(team.getTeamId());
        }
        return ids;
    }

    private V2NIMTeamSearchResultImpl search(V2NIMTeamSearchParams params, String pageToken) {
        Transaction transaction = new Transaction();
        manager.searchTeamsByName(transaction, params, pageToken);
        assertTrue(transaction.isDone());
        assertEquals(200, transaction.getResult());
        return (V2NIMTeamSearchResultImpl) transaction.getReply();
    }

    private List<String> find(V2NIMSearchKeywordMathType match, List<V2NIMTeamType> types, int limit, String... keywords) {
        return ids(search(params(match, types, limit, keywords), null).getTeams());
    }

    private List<String> find(String... keywords) {
        return find(OR, null, 20, keywords);
    }

    @Test
    public void searchTeamsByNameFindsNormalAndSuperTeamsNewestFirst() throws Exception {
        sync();
        assertEquals(asList("S1", "N1"), find("朋友"));
    }

    @Test
    public void syncIsDebouncedAndReadsNewRowsPerTeamType() throws Exception {
        // The second add at 500 ms restarts the wait. 999 ms after it nothing has run, and one
        // more ms runs the sync, 1000 ms after the latest add.
        manager.addSyncTask();
        run(500);
        manager.addSyncTask();
        run(999);
        assertEquals(emptyList(), find("朋友"));
        run(1);
        assertEquals(asList("S1", "N1"), find("朋友"));

        team("N1", "王五", 1000); // same row: not read again
        team("N3", "王五之家", 5000);
        superTeam("S3", "王五", 6000);
        sync();
        // After this sync, 王五 finds only the new rows S3 and N3, while N1 still answers to its old
        // name 张三.
        assertEquals(asList("S3", "N3"), find("王五"));
        assertEquals(asList("S2", "N1"), find("张三"));
    }

    @Test
    public void modifyTeamNameRenamesAndEmptyNameDropsTheTeam() throws Exception {
        sync();
        // N1 is renamed, and S1, given an empty name, leaves the index.
        manager.addModifyTeamNameTask(new ArrayList<>(asList(
                V2NIMTeamImpl.fromV1Team(new TeamImpl("N1", "王五", 1000)),
                V2NIMTeamImpl.fromV1Team(new SuperTeamImpl("S1", "", 3000)))));
        // These tasks run without delay, so run(0) is enough.
        run(0);
        assertEquals(singletonList("N1"), find("王五"));
        assertEquals(singletonList("S2"), find("张三"));
        assertEquals(emptyList(), find("朋友"));
    }

    @Test
    public void deleteAllDropsOneTeamTypeAndResetsItsVersion() throws Exception {
        sync();
        // Only normal teams are dropped, so the super teams S2 and S1 still match.
        manager.addDeleteAllNormalTeamsTask();
        run(0);
        assertEquals(asList("S2", "S1"), find("张三", "朋友"));
        manager.addDeleteAllSuperTeamsTask();
        run(0);
        assertEquals(emptyList(), find("张三", "朋友"));
        // With each type's read position reset by delete-all, the next sync reads every row again
        // and N1 comes back.
        sync();
        assertEquals(asList("S2", "S1", "N1"), find("张三", "朋友"));
    }

    @Test
    public void matchesChinesePhraseEnglishWordPrefixPinyinAndInitials() throws Exception {
        sync();
        // 三朋 is adjacent in 张三朋友 and matches, while 张朋 is not adjacent and does not.
        assertEquals(singletonList("N1"), find("三朋"));
        assertEquals(emptyList(), find("张朋"));
        // TEA matches Team as a word prefix regardless of case; lpha lies inside Alpha, not at a
        // word start.
        assertEquals(singletonList("N2"), find("TEA"));
        assertEquals(emptyList(), find("lpha"));
        // pengyou hits both 朋友 teams, sanpeng spans two syllables of N1 only, and lspy is the
        // initials of 李四朋友.
        assertEquals(asList("S1", "N1"), find("pengyou"));
        assertEquals(singletonList("N1"), find("sanpeng"));
        assertEquals(singletonList("S1"), find("lspy"));
    }

    @Test
    public void keywordsMatchAnyOrAllAndTypesAndLimitFilter() throws Exception {
        sync();
        assertEquals(asList("S2", "S1", "N1"), find("张三", "朋友"));
        // ADD keeps only N1, whose name holds both 张三 and 朋友.
        assertEquals(singletonList("N1"), find(V2NIM_SEARCH_KEYWORD_MATH_TYPE_ADD, null, 20, "张三", "朋友"));
        // Type filters: super only leaves S1 for 朋友, and normal only gives N2 through alpha and N1
        // through 朋友.
        assertEquals(singletonList("S1"), find(OR, singletonList(V2NIM_TEAM_TYPE_SUPER), 20, "朋友"));
        assertEquals(asList("N2", "N1"), find(OR, singletonList(V2NIM_TEAM_TYPE_NORMAL), 20, "alpha", "朋友"));
        // A limit of 2 keeps the two newest of the three matches.
        assertEquals(asList("S2", "S1"), find(OR, null, 2, "张三", "朋友"));
    }

    @Test
    public void passingBackTheReturnedKeyGivesTheNextPage() throws Exception {
        // A separate TeamLuceneIndex in its own folder, filled straight from both database tables,
        // tests paging keys without the manager.
        TeamLuceneIndex index = new TeamLuceneIndex(RuntimeEnvironment.getApplication(), tmp.newFolder().getPath());
        try {
            List<NIMTeamIndexRecord> records = new ArrayList<>(TeamIndexHelper.recordsInRange("team", 0, 9));
            records.addAll(TeamIndexHelper.recordsInRangeSuper("super_team", 0, 9));
            assertTrue(index.update(records));
            V2NIMTeamSearchParams params = params(OR, null, 2, "张三", "朋友");
            TeamLuceneIndex.QueryResultV2 first = index.searchTeamsByName(params, null);
            assertEquals(asList("S2", "S1"), ids(first.getItems()));
            // getCount is the total of three matches, not the two items on this page.
            assertEquals(3, first.getCount());
            // The last key from page one resumes after S1 and yields N1.
            assertEquals(singletonList("N1"), ids(index.searchTeamsByName(params, first.getLastScoreDocKey()).getItems()));
            // A key naming N2, which is not among the hits, starts again from the first page.
            assertEquals(asList("S2", "S1"), ids(index.searchTeamsByName(params, "65536|N2").getItems()));
        } finally {
            // Closing in finally releases the index even when an assertion fails.
            index.close();
        }
        sync();
        V2NIMTeamSearchResultImpl page = search(params(OR, null, 2, "张三", "朋友"), null);
        assertEquals(asList("S2", "S1"), ids(page.getTeams()));
        // Through the manager, the page token plays the same role, and the last page returns a
        // null token.
        V2NIMTeamSearchResultImpl last = search(params(OR, null, 2, "张三", "朋友"), page.getNextPageToken());
        assertEquals(singletonList("N1"), ids(last.getTeams()));
        assertNull(last.getNextPageToken());
    }
}
