/*
 * Names the algorithms PredictionAlgoritmFactory can instantiate, one constant per implementation.
 */
package cz.cuni.cbrecommender.recommender_algorithms;

public enum RecommenderAlgorithmEnum {

	C45, M5P, RANDOM_FOREST, RANDOM_TREE, BAYES_NET, LOK_RATING_BASED, MULTIPLAYER_PERCEPTION
}
