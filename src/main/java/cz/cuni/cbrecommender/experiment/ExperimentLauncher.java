/*
 * Runs the recommender experiment. It builds three user groups by rating count, then for each
 * attribute combination and each algorithm evaluates every group. Results are appended to one text
 * file per combination. Each group queries the database once, at construction, before any
 * evaluation starts. Order matters: ObjectsTable.ATTRIBUTES is set before a combination's
 * evaluations, and the file is truncated before its first append.
 */
package cz.cuni.cbrecommender.experiment;

import cz.cuni.cbrecommender.database.ObjectAttribute;
import cz.cuni.cbrecommender.database.ObjectsRatingTable;
import cz.cuni.cbrecommender.database.ObjectsTable;
import cz.cuni.cbrecommender.experiment.eval_methods.IRandMRREvaluation;
import cz.cuni.cbrecommender.recommender_algorithms.RecommenderAlgorithmEnum;
import cz.cuni.cbrecommender.util.FileManager;

import java.io.FileNotFoundException;

public class ExperimentLauncher {

	public static void main(String[] args) throws Exception {
		// create user groups
		ExperimentalUsersGroup userGroupFrom4to10 = new ExperimentalUsersGroup(
				4, 10);
		// The lower bound is inclusive and the upper exclusive, giving 4 to 9 ratings and 10 to
		// 19. The single-argument group has no upper bound because its maximum stays 0.
		ExperimentalUsersGroup userGroupFrom10to20 = new ExperimentalUsersGroup(
				10, 20);
		ExperimentalUsersGroup userGroupFrom20more = new ExperimentalUsersGroup(
				20);

		// algorithm list
		RecommenderAlgorithmEnum[] algoritms = {
				RecommenderAlgorithmEnum.M5P,
				RecommenderAlgorithmEnum.LOK_RATING_BASED,				
				RecommenderAlgorithmEnum.C45,		
				RecommenderAlgorithmEnum.BAYES_NET,			
				RecommenderAlgorithmEnum.RANDOM_FOREST,
				RecommenderAlgorithmEnum.RANDOM_TREE,
				RecommenderAlgorithmEnum.MULTIPLAYER_PERCEPTION,};

		// get combinations of attributes for experiments
		ObjectAttribute[][] attributesCombinations = getAllAttributesCombinations();

		// run an experiment
		experiment(userGroupFrom4to10, userGroupFrom10to20, userGroupFrom20more, algoritms,
				attributesCombinations, ObjectsRatingTable.getTableName());
	
		}

	/**
	 * Returns exactly one combination, all current attributes of the objects table, so the outer
	 * loop in experiment runs once.
	 */
	private static ObjectAttribute[][] getAllAttributesCombinations() {
		ObjectAttribute[] attribute = ObjectsTable.getAttributes();
		ObjectAttribute[][] attributes = {attribute};
		return attributes;
	}
	
	/**
	 * Run experiments.
	 * 
	 * @param userGroupFrom4to10
	 * @param userGroupFrom10to20
	 * @param userGroupFrom20more
	 * @param algoritms
	 * @param attributes
	 * @param folderName
	 * @throws FileNotFoundException
	 */
	private static void experiment(
			ExperimentalUsersGroup userGroupFrom4to10, ExperimentalUsersGroup userGroupFrom10to20, ExperimentalUsersGroup userGroupFrom20more,			
			RecommenderAlgorithmEnum[] algoritms,
			ObjectAttribute[][] attributes, String folderName)
			throws FileNotFoundException {

		// for each combination of attributes
		for (ObjectAttribute[] oaArray : attributes) {
			// set attributes
			ObjectsTable.ATTRIBUTES = oaArray;

			// Builds the file-name suffix from the attribute names. For example, the default
			// attributes give experiment_genre_author_price.txt in the folder named after the
			// ratings table.
			StringBuilder sb = new StringBuilder();
			for (ObjectAttribute oa : oaArray) {
				sb.append("_").append(oa.getName());
			}
			
			// evaluate IR and general metrics
			String fileName = "D://" + folderName + "/experiment"
					+ sb.toString() + ".txt";
			// overwrite the file
			FileManager.write(fileName, "\n");

			// for each algorithm
			for (RecommenderAlgorithmEnum alg : algoritms) {

				// update file
				FileManager
						.update(fileName, "\n\n---------------" + alg.toString() 										
										+ "--------------\n\n Group 4-9 ");

				// Each group gets a fresh evaluation writing to the same file, just after that
				// group's header line. All three calls pass the same algorithm and the value 20.
				IRandMRREvaluation evaluation4to9 = new IRandMRREvaluation(fileName);
				evaluation4to9.getEvaluation(alg, 20, userGroupFrom4to10);

				FileManager.update(fileName, "\n\n Group 10 - 19");
				IRandMRREvaluation evaluation10to20 = new IRandMRREvaluation(fileName);
				evaluation10to20.getEvaluation(alg, 20, userGroupFrom10to20);
				
				FileManager.update(fileName, "\n\n  Group 20 more ");
				IRandMRREvaluation evaluation20more = new IRandMRREvaluation(fileName);
				evaluation20more.getEvaluation(alg, 20, userGroupFrom20more);

			}

		} 

	}

}
