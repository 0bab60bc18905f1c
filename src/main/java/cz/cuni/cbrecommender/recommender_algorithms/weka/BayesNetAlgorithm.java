/*
 * Supplies a Bayesian network classifier with Weka defaults to the shared training pipeline; the
 * learned model is printed, and any build failure prints its message and yields null.
 */
package cz.cuni.cbrecommender.recommender_algorithms.weka;

import weka.classifiers.Classifier;
import weka.classifiers.bayes.BayesNet;
import weka.core.Instances;

public class BayesNetAlgorithm extends WekaAlgorithm {

   @Override
   protected Classifier buildClassifier(Instances data) {
      BayesNet cl = new BayesNet();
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
