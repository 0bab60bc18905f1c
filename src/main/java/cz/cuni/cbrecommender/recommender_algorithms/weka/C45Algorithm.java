/*
 * Supplies Weka's J48 decision tree to the shared training pipeline, with the -U option so the
 * tree is left unpruned; its text is printed, and a failure in options or building yields null.
 */
package cz.cuni.cbrecommender.recommender_algorithms.weka;

import weka.classifiers.Classifier;
import weka.classifiers.trees.J48;
import weka.core.Instances;

public class C45Algorithm extends WekaAlgorithm {

   @Override
   protected Classifier buildClassifier(Instances data) {
      String[] options = new String[1];
      options[0] = "-U";
      J48 cl = new J48();
      try {
         cl.setOptions(options);
         cl.buildClassifier(data);
         System.out.println(cl.toString());
         return cl;
      } catch (Exception e) {
         System.err.println(e.getMessage());
         return null;
      }
   }

}
