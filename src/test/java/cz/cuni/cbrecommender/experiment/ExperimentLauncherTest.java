/*
 * Checks the experiment code against a freshly cleared test database. Users are grouped by how
 * many ratings they have. The launcher writes one section per algorithm, each holding three group
 * blocks. The evaluation writes TP, FP, FN, precision, recall, MRR and the number of users, one
 * value per line. Each test inserts its own rows after setUp has emptied every table, so no test
 * depends on another's data or on test order.
 */
package cz.cuni.cbrecommender.experiment;

import static cz.cuni.cbrecommender.TestData.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.cuni.cbrecommender.TestData;
import cz.cuni.cbrecommender.experiment.eval_methods.IRandMRREvaluation;
import cz.cuni.cbrecommender.recommender_algorithms.RecommenderAlgorithmEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ExperimentLauncherTest {

	@Before
	public void setUp() throws Exception {
		TestData.clear();
	}

	// users 1 to 6 with 3, 4, 9, 10, 19 and 20 ratings
	private static void sixUsers() throws Exception {
		// Each user u rates objects 1 to n, where n comes from the VALUES list, because the WHERE
		// g <= n cuts the 40-row series; user 1 gets 3 ratings and user 6 gets 20. Dates rise by
		// one day per object, so the highest object id is each user's newest rating, and (g * u) %
		// 10 + 1 keeps ratings between 1 and 10.
		sql("INSERT INTO rc_users (ip, user_agent) SELECT 'ip', 'agent' FROM generate_series(1, 6)",
			"INSERT INTO rc_objects (id, genre_id, author_id, price) SELECT g, g % 3 + 1, g % 4 + 1, g * 30 FROM generate_series(1, 40) g",
			"INSERT INTO rc_objects_rating (user_id, object_id, rating, date)"
				+ " SELECT u, g, (g * u) % 10 + 1, timestamp '2026-01-01' + g * interval '1 day'"
				+ " FROM (VALUES (1, 3), (2, 4), (3, 9), (4, 10), (5, 19), (6, 20)) AS c(u, n), generate_series(1, 40) g WHERE g <= n");
	}

	/**
	 * The ids are sorted so the assertions hold whatever order the group returns its users in.
	 */
	private static List<String> users(ExperimentalUsersGroup group) {
		List<String> ids = new ArrayList<String>();
		for (ExperimentalUser user : group.getExperimentalUsers()) {
			ids.add(user.getUserId());
		}
		Collections.sort(ids);
		return ids;
	}

	@Test
	public void groupsUsersByTheirNumberOfRatings() throws Exception {
		sixUsers();
		// Group (4, 10) takes users 2 and 3 with 4 and 9 ratings, but not user 4 with 10, so the
		// lower bound counts and the upper does not; group (20) takes user 6 with 20.
		assertEquals(Arrays.asList("2", "3"), users(new ExperimentalUsersGroup(4, 10)));
		assertEquals(Arrays.asList("4", "5"), users(new ExperimentalUsersGroup(10, 20)));
		assertEquals(Arrays.asList("6"), users(new ExperimentalUsersGroup(20)));
	}

	@Test
	public void writesTheResultsOfEveryAlgorithmForTheThreeGroups() throws Exception {
		sixUsers();
		File file = new File("D://rc_objects_rating/experiment_genre_author_price.txt");

		ExperimentLauncher.main(new String[0]);

		// Splitting on a blank line followed by the dash rule leaves one leading piece before the
		// first algorithm, hence one more piece than there are algorithms.
		String[] sections = new String(Files.readAllBytes(file.toPath())).split("\n\n---------------");
		assertEquals(RecommenderAlgorithmEnum.values().length + 1, sections.length);
		for (int i = 1; i < sections.length; i++) {
			String[] groups = sections[i].split("\n\n *Group ");
			assertEquals(4, groups.length);
			String[] names = { "4-9 ", "10 - 19", "20 more " };
			String[] numbersOfUsers = { "2", "2", "1" };
			for (int g = 0; g < 3; g++) {
				String[] lines = groups[g + 1].split("\n");
				assertEquals(names[g], lines[0]);
				assertEquals("------------------", lines[1]);
				// TP, FP, FN, precision, recall, MRR and the number of users
				assertEquals(numbersOfUsers[g], lines[8]);
			}
		}
		assertTrue(sections[1].startsWith("M5P-"));
	}

	@Test
	public void countsHitsInTheTopTenAndTheRankOfTheHiddenObject() throws Exception {
		// 4 old ratings of genre 1, author 1, price 100 to 199; object 5 is the newest, hidden one
		sql("INSERT INTO rc_users (ip, user_agent) VALUES ('ip', 'agent'), ('ip', 'agent')",
			"INSERT INTO rc_objects (id, genre_id, author_id, price) SELECT g, 1, 1, 100 FROM generate_series(1, 4) g",
			"INSERT INTO rc_objects (id, genre_id, author_id, price) VALUES (5, 1, 1, 900), (6, 1, 1, 150)",
			"INSERT INTO rc_objects (id, genre_id, author_id, price) SELECT g, 1, 2, 900 FROM generate_series(7, 16) g",
			"INSERT INTO rc_objects_rating (user_id, object_id, rating, date)"
				+ " SELECT 1, g, 10, timestamp '2026-01-01' + g * interval '1 day' FROM generate_series(1, 5) g",
			"INSERT INTO rc_objects_rating (user_id, object_id, rating, date) VALUES (2, 1, 10, '2026-01-01'), (2, 2, 10, '2026-01-02')");
		String fileName = "target/evaluation.txt";
		// The file is deleted first so the text read back holds only what this evaluation writes.
		new File(fileName).delete();

		// Only user 1, with 5 ratings, falls in group (4, 10). Hiding 20 % of 5 ratings hides one
		// object, so TP 1 and FP 9 of the ten recommended, FN 0, precision 1 / 10 = 0.1, recall 1
		// / 1 = 1.0, and MRR 1 / 2 = 0.5 from rank 2.
		new IRandMRREvaluation(fileName).getEvaluation(RecommenderAlgorithmEnum.LOK_RATING_BASED, 20, new ExperimentalUsersGroup(4, 10));

		// object 6 ranks first and object 5 second of 12; 10 are recommended
		assertEquals("\n------------------\n1\n9\n0\n0.1\n1.0\n0.5\n1\n", new String(Files.readAllBytes(new File(fileName).toPath())));

		// 20 % of user 2's 2 ratings hides none: the user adds 0 to the MRR sum, not NaN
		new File(fileName).delete();
		new IRandMRREvaluation(fileName).getEvaluation(RecommenderAlgorithmEnum.LOK_RATING_BASED, 20, new ExperimentalUsersGroup(2, 4));
		// Index 7 is the MRR value, counting the empty line before the rule as index 0.
		assertEquals("0.0", new String(Files.readAllBytes(new File(fileName).toPath())).split("\n")[7]);
	}

}
