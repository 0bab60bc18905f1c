/*
 * Supplies Weka's random forest with default settings to the shared training pipeline; the forest
 * is printed, and a build failure prints its message and returns null.
 */
package cz.cuni.cbrecommender.recommender_algorithms.weka;

import weka.classifiers.Classifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

public class RandomForestAlgorithm extends WekaAlgorithm {

   @Override
   protected Classifier buildClassifier(Instances data) {
      RandomForest cl = new RandomForest();
      try {
         cl.buildClassifier(data);
         System.out.println(cl.toString());
         return cl;
      } catch (Exception e) {
         System.err.println(e.getMessage());
         return null;
      }
   }

}
