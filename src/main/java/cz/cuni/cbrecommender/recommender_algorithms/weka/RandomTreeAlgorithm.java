/*
 * Supplies Weka's single random tree with default settings to the shared training pipeline; the
 * tree is printed, and a build failure prints its message and returns null.
 */
package cz.cuni.cbrecommender.recommender_algorithms.weka;

import weka.classifiers.Classifier;
import weka.classifiers.trees.RandomTree;
import weka.core.Instances;

public class RandomTreeAlgorithm extends WekaAlgorithm {

   @Override
   protected Classifier buildClassifier(Instances data) {
      RandomTree cl = new RandomTree();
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
