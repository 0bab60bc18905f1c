/*
 * Turns a RecommenderAlgorithmEnum constant into a new RecommenderAlgorithm instance and runs it
 * for one user. prediction computes a top-N list with no training limit and writes it to storage
 * through the algorithm's storeTopNRecommendations. testPrediction returns every prediction,
 * highest rating first, computed from a limited training set. Each call builds a fresh algorithm
 * object, so nothing is shared between calls.
 */
package cz.cuni.cbrecommender.recommender_algorithms;

import cz.cuni.cbrecommender.recommender_algorithms.custom.LocalRatingBasedAlg;
import cz.cuni.cbrecommender.recommender_algorithms.data.RecommendedObject;
import cz.cuni.cbrecommender.recommender_algorithms.weka.BayesNetAlgorithm;
import cz.cuni.cbrecommender.recommender_algorithms.weka.C45Algorithm;
import cz.cuni.cbrecommender.recommender_algorithms.weka.M5PAlgorithm;
import cz.cuni.cbrecommender.recommender_algorithms.weka.MultilayerPerceptronAlgorithm;
import cz.cuni.cbrecommender.recommender_algorithms.weka.RandomForestAlgorithm;
import cz.cuni.cbrecommender.recommender_algorithms.weka.RandomTreeAlgorithm;

import java.util.List;

public class PredictionAlgoritmFactory {


	/**
	 * Passes 0 as the training limit, so the algorithm learns from all of the user's ratings. For
	 * a constant with no case, nothing is computed or stored.
	 */
	public void prediction(String userId, RecommenderAlgorithmEnum algorithm, int numberOfPredictions) throws Exception{
		RecommenderAlgorithm m = null;

		switch (algorithm){
		
		case C45:
			m = new C45Algorithm();
			break;
			
		case M5P:
			m = new M5PAlgorithm();
			break;
			
		case RANDOM_FOREST:
			m = new RandomForestAlgorithm();
			break;
			
		case RANDOM_TREE:
			m = new RandomTreeAlgorithm();
			break;
			
		case BAYES_NET:
			m = new BayesNetAlgorithm();
			break;
			
		case LOK_RATING_BASED:
			m = new LocalRatingBasedAlg();
			break;
			
		case MULTIPLAYER_PERCEPTION:
			m = new MultilayerPerceptronAlgorithm();

			break;
			
		default:
			System.out.println("Algorithm not exist");
		}
		
		// m stays null only when the default branch ran; storing happens only after the list has
		// been computed.
		if (m != null){
			List<RecommendedObject> recomendedBooks = m.computeTopNRecommendations(userId, numberOfPredictions, 0);

			m.storeTopNRecommendations(userId, recomendedBooks);
		}
	}
	
	/**
	 * trainSetlimit is handed on unchanged; algorithms such as LocalRatingBasedAlg treat a value
	 * above 0 as "use only the user's earliest that many ratings". Returns null for an unmatched
	 * constant.
	 */
	public List<RecommendedObject> testPrediction(String userId, RecommenderAlgorithmEnum algoritm, int trainSetlimit) throws Exception{
		RecommenderAlgorithm m = null;
		
		switch (algoritm){
		
		case C45:
			m = new C45Algorithm();
			break;
			
		case M5P:
			m = new M5PAlgorithm();
			break;
			
		case RANDOM_FOREST:
			m = new RandomForestAlgorithm();
			break;
			
		case RANDOM_TREE:
			m = new RandomTreeAlgorithm();
			break;
			
		case BAYES_NET:
			m = new BayesNetAlgorithm();
			break;
			
		case LOK_RATING_BASED:
			m = new LocalRatingBasedAlg();
			break;
			
		case MULTIPLAYER_PERCEPTION:
			m = new MultilayerPerceptronAlgorithm();
			break;
			
		default:
			System.out.println("Algorithm not exist");
			return null;
		}
		
		return m.getAllPredictionsByRatingDesc(userId, trainSetlimit);
	}

}
