/*
 * Supplies Weka's multilayer perceptron with default settings to the shared training pipeline; the
 * trained network is printed, and any build failure prints its message and returns null.
 */
package cz.cuni.cbrecommender.recommender_algorithms.weka;

import weka.classifiers.Classifier;
import weka.classifiers.functions.MultilayerPerceptron;
import weka.core.Instances;

public class MultilayerPerceptronAlgorithm extends WekaAlgorithm {

   @Override
   protected Classifier buildClassifier(Instances data) {
      MultilayerPerceptron cl = new MultilayerPerceptron();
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
