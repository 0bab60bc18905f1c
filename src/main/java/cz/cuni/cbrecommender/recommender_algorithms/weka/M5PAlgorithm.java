/*
 * Supplies Weka's M5P model tree, with -N so it stays unpruned, and treats the rating as a number
 * instead of a label. The rating column is cast to integer, which gives a numeric class, and the
 * prediction is the raw value of classifyInstance rather than an index into class labels. Build
 * failures print their message and return null.
 */
package cz.cuni.cbrecommender.recommender_algorithms.weka;

import cz.cuni.cbrecommender.database.ObjectsRatingTable;

import weka.classifiers.Classifier;
import weka.classifiers.trees.M5P;
import weka.core.Instance;
import weka.core.Instances;

public class M5PAlgorithm extends WekaAlgorithm {

   @Override
   protected Classifier buildClassifier(Instances data) throws Exception {
      String[] options = new String[1];
      options[0] = "-N";
      M5P cl = new M5P();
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
   
   @Override
   protected String getRatingColumn() {
      return " CAST(" + ObjectsRatingTable.getRatingColumn().getFullName()+ " as integer) AS rating ";
   }

   @Override
   protected double getPredictedValue(Classifier cl, Instances header, Instance inst) throws Exception {
      return cl.classifyInstance(inst);
   }
}
