/*
 * Scores an algorithm over a user group with two measures. For each user, the hidden objects are
 * compared with the predictions: the top TOP_N ids update shared true-positive, false-positive and
 * false-negative counters, and a reduced-rank reciprocal score is added to a running sum. After
 * all users, the group summary, precision, recall and average MRR are printed and appended to the
 * named file. The counters are instance fields that are never reset, so a second getEvaluation on
 * the same instance adds to the earlier totals.
 */
package cz.cuni.cbrecommender.experiment.eval_methods;

import cz.cuni.cbrecommender.experiment.ExperimentalUser;
import cz.cuni.cbrecommender.experiment.ExperimentalUsersGroup;
import cz.cuni.cbrecommender.recommender_algorithms.RecommenderAlgorithmEnum;
import cz.cuni.cbrecommender.recommender_algorithms.data.RecommendedObject;
import cz.cuni.cbrecommender.util.FileManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class IRandMRREvaluation extends AlgorithmEvaluator {
	private String fileName = "";
	/**
	 * tp counts top-list ids that were hidden, fp counts top-list ids that were not hidden, and fn
	 * counts hidden ids missing from the top list, summed over all users.
	 */
	private int tp = 0; 
	private int fp = 0; 	
	private int fn = 0; 
	/**
	 * Sum of per-user MRR values; it is divided by the group size to give the average.
	 */
	private double reciprocalRankSum = 0.0;
		
	//parameters for Information Retrieval method evaluate
	Integer TOP_N = 10;

	public IRandMRREvaluation(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void getEvaluation(RecommenderAlgorithmEnum alg,
			Integer hidePercent, ExperimentalUsersGroup userGroup) {
		
		ArrayList<ExperimentalUser> experimentalUsers = userGroup.getExperimentalUsers();
		
		// A null or empty group gets no per-user work and no summary output.
		if (experimentalUsers != null  && userGroup.getNumberOfUsers() != 0) {
			for (ExperimentalUser user : experimentalUsers) {
				Integer hideObjectsNumber = getHideObjectsNumber(user, hidePercent); 
				Integer visibleObjectsNumber = getVisibleObjectsNumber(user, hidePercent);
				
				ArrayList<String> hideObjects = getHideObjects(user, hideObjectsNumber);

				List<RecommendedObject> objectsRatingPredictions = null;
				try {
					objectsRatingPredictions = getAllObjectsPredictions(alg, user, visibleObjectsNumber);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A user whose prediction call threw or returned nothing adds nothing to the
				// counters or the MRR sum, but is still counted in the group size used for the
				// average.
				if (objectsRatingPredictions != null && !objectsRatingPredictions.isEmpty()) {
					getIREvaluation(objectsRatingPredictions, hideObjects, user);
					getMRREvaluation(objectsRatingPredictions, hideObjects, user);
				}
			}
			getExperimentInfo(alg, hidePercent, userGroup);
		}
	}

		
	private void getPrecision(){
		// tp is cast before dividing, so zero tp and fp give NaN, not an exception.
		double precision = (double) tp/(tp+fp);
		System.out.println("Persition = " + precision);
	}
	
	private void getRecall(){
		// Same NaN case when tp and fn are both zero.
		double recall = (double) tp/(tp+fn);
		System.out.println("Recall = " + recall);
	}
	
	private void getExperimentInfo(RecommenderAlgorithmEnum alg, Integer hidePercent, ExperimentalUsersGroup userGroup) {
		System.out.println("Experiment was performed on " + alg);
		// A maximum of 0 marks a group with no upper bound on rated objects.
		if (userGroup.getMaxNumberOfRatedObjects() != 0) {
			System.out.println("For user group with ratin objects number from  " + userGroup.getMinNumberOfRatedObjects() + " to " + userGroup.getMaxNumberOfRatedObjects());
		} else {
			System.out.println("For User group with ratin objects number from  " + userGroup.getMinNumberOfRatedObjects() + " and more");
		}
		
		System.out.println("The number of users in group:  " + userGroup.getNumberOfUsers());
		System.out.println("The percent of hide objects:  " + hidePercent + "%");
		
		// Divided by every user in the group, including users skipped for lacking predictions.
		System.out.println("average MMR value = " + reciprocalRankSum/userGroup.getNumberOfUsers());
		System.out.println("Classification TP =  " + tp + " FP = " + fp + " FN = " + fn);
		getPrecision();
		getRecall();
		
		//results, one value per line, appended to the output file
		StringBuilder testInfo = new StringBuilder();
		testInfo.append("\n------------------\n");
		// File lines, in order: tp, fp, fn, precision, recall, average MRR, number of users.
		testInfo.append(tp).append("\n").append(fp).append("\n").append(fn).append("\n")
			.append((double)tp/(tp+fp)).append("\n").append((double)tp/(tp+fn)).append("\n")
			.append(reciprocalRankSum/userGroup.getNumberOfUsers()).append("\n")
			.append(userGroup.getNumberOfUsers()).append("\n");
		
		System.out.println(testInfo.toString());
		try {
			FileManager.update(fileName, testInfo.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}
			
	//MMR evaluation method low position in the ranking
	private void getMRREvaluation(List<RecommendedObject> objectsRatingPredictions, ArrayList<String> hideObjects, ExperimentalUser user) {
		// Each prediction whose id is hidden gets its one-based position divided by the hidden
		// count and rounded up, so the first k positions (k hidden objects) all score 1. Example:
		// 2 hidden objects found at positions 3 and 8 give reduced ranks 2 and 4, a sum of 0.5 +
		// 0.25 = 0.75, and a user MRR of 0.375.
		int i=0, position = 0;
		double userMRR = 0;
		double userReciprocalRankSum = 0.0;
		
		for (RecommendedObject object : objectsRatingPredictions) {
			if(hideObjects.contains(object.getObjectId())){
				//the one index position in the list
				position  = objectsRatingPredictions.indexOf(object) + 1;
				//the reduced  position is calculated
				int newPos = (int) Math.ceil((double)position / hideObjects.size());
				userReciprocalRankSum +=  (double)1/newPos;
				i++;
				
				// The scan stops once every hidden object has been found.
				if(i == hideObjects.size()) break;
			}
		}
		
		//Mean Reciprocal Rank (MRR): the average of the reciprocal ranks of results for a sample of queries Q;
		//a user with no hidden objects adds 0
		if (!hideObjects.isEmpty()) {
			userMRR = userReciprocalRankSum / hideObjects.size();
		}
		// Added to the group sum whether or not any hidden object was ranked.
		reciprocalRankSum += userMRR;
		
		System.out.println("\nMRR value for user: " + user.getUserId() + " = " + userMRR);
	}
	
	private void getIREvaluation(List<RecommendedObject> objectsRatingPredictions, ArrayList<String> hideObjects, ExperimentalUser user) {
		//Information Retrieval
		ArrayList<String> recommendedObjects = new ArrayList<String>(); 

		System.out.println("\nPredictions for user: " + user.getUserId() );
		System.out.println("------------------------------");
		List<RecommendedObject> toplist;

		//get top recommend Books List (clear list) 
		if(objectsRatingPredictions.size() > TOP_N ){
			// Lists no longer than TOP_N are used whole.
			toplist = objectsRatingPredictions.subList(0, TOP_N);	
		} else {
			toplist = objectsRatingPredictions;			
		}
		
		//print top list
		for (RecommendedObject rb : toplist) {
			recommendedObjects.add(rb.getObjectId());			
			System.out.println("bookId: "+ rb.getObjectId() +" rating: "+ rb.getPredictedRating());
		}

		calculateObjectsClassification(recommendedObjects, hideObjects);
	}
	
	private void calculateObjectsClassification(ArrayList<String> recommendedObjects,
			ArrayList<String> hideObjects) {
		
		// Example: 3 of 10 top ids were hidden, out of 5 hidden objects. That adds 3 to tp and 7
		// to fp, and the loop below adds 2 to fn.
		for (String ro : recommendedObjects) {
			if (hideObjects.contains(ro)) {
				tp++;
			} else {
				fp++;
			}
		}
		
		for (String ho : hideObjects) {
			if (!recommendedObjects.contains(ho)){
				fn++;
			}
		}
	}
}
