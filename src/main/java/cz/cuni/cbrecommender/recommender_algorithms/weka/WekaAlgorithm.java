/*
 * Trains a Weka model on one user's rated objects and uses it to score objects that user has not
 * rated. train pulls the user's ratings joined with object attributes, lets a subclass build the
 * classifier, prints training statistics and serialises the classifier with an empty copy of the
 * data header to one model file. predict reads that file back, so it must follow train; it queries
 * unrated objects, maps each onto the saved header and ranks them by predicted rating, best first.
 */
package cz.cuni.cbrecommender.recommender_algorithms.weka;

import cz.cuni.cbrecommender.database.AttributeType;
import cz.cuni.cbrecommender.database.DatabaseConnection;
import cz.cuni.cbrecommender.database.ObjectAttribute;
import cz.cuni.cbrecommender.database.ObjectsRatingTable;
import cz.cuni.cbrecommender.database.ObjectsTable;
import cz.cuni.cbrecommender.recommender_algorithms.RecommenderAlgorithm;
import cz.cuni.cbrecommender.recommender_algorithms.data.RecommendedObject;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.RevisionHandler;
import weka.core.SerializationHelper;
import weka.experiment.InstanceQuery;

public abstract class WekaAlgorithm extends RecommenderAlgorithm {

   /**
    * Static, so every subclass shares it and each train call overwrites the model the next predict
    * reads. It is resolved once at class load under the RECOMMEND_DATA directory; if that variable
    * is unset, Paths.get receives null and class initialisation fails.
    */
   protected static final File FILENAME = getAbsolutePath("model.save");

   @Override
   public List<RecommendedObject> getAllPredictionsByRatingDesc(String userId, int trainSetlimit) throws Exception {
      // Retrains on every call, and the same limit chooses both the training ratings and the rated
      // objects excluded from scoring.
      train(userId, trainSetlimit);
      return predict(userId, trainSetlimit);
   }

   @Override
   public List<RecommendedObject> computeTopNRecommendations(String userId, int numberOfPredictions, int trainSetlimit)
         throws Exception {
      train(userId, trainSetlimit);
      return predict(userId, numberOfPredictions, trainSetlimit);
   }

   /**
    * Subclasses may return null on failure; training then skips evaluation, saves the null model,
    * and getAllPredictions yields an empty list.
    */
   protected abstract Classifier buildClassifier(Instances data) throws Exception;

   protected void train(String userId, int trainSetlimit) throws Exception {
      System.out.println("Training...");
      Instances data = getInstancesForTraining(userId, trainSetlimit);

      Classifier cl = buildClassifier(data);
      getModelEvaluation(data, cl);
      // Writes the shared file that buildTestingSetQuery and getAllPredictions read during
      // prediction.
      saveModel(data, cl);
      System.out.println("Training finished!");
   }

   protected List<RecommendedObject> predict(String userId, int numberOfPredictions, int trainSetlimit) throws Exception {
      System.out.println("Predicting...");
      Instances data = getInstancesForTesting(userId, trainSetlimit);
      List<RecommendedObject> predList = getAllPredictions(userId, data);
      List<RecommendedObject> recomendedBooks = new LinkedList<>();

      // No scored objects, whether from a null model or from no candidate rows, leaves the empty
      // list.
      if (!predList.isEmpty()) {
         recomendedBooks = getTopNPredictions(predList, numberOfPredictions);
         printPredictedObjects(recomendedBooks);
      }
      System.out.println("Predicting finished!");
      return recomendedBooks;
   }

   /**
    * Returns every scored object sorted highest first; Collections.sort is stable, so equal
    * ratings keep the ascending object id order of the testing query.
    */
   protected List<RecommendedObject> predict(String userId, int trainSetlimit) throws Exception {
      System.out.println("Predicting...");
      Instances data = getInstancesForTesting(userId, trainSetlimit);
      List<RecommendedObject> predList = getAllPredictions(userId, data);
      if (!predList.isEmpty()) {
         PredictComparator predComp = new PredictComparator();
         Collections.sort(predList, predComp);
         System.out.println("Predicting finished!");
      } else {
         System.err.println("System can not provide recommendation for this user by this algorithm");
      }
      return predList;
   }

   private void printPredictedObjects(List<RecommendedObject> recomendedBooks) {
      for (int i = 0; i < recomendedBooks.size(); i++) {
         System.out.println(recomendedBooks.get(i).getObjectId() + ", " + recomendedBooks.get(i).getPredictedRating());
      }
   }

   /**
    * Keeps the topN best objects without sorting the whole list: it seeds result with the first
    * topN, sorts them descending, then for each remaining object moves k up while the entry at k
    * rates lower, inserts below k and drops index topN. Example with topN 2 and ratings 3, 5, 4:
    * seed [5, 3]; for 4, k goes from 1 to 0, insertion gives [5, 4, 3], removal leaves [5, 4]. A
    * newcomer equal to an entry lands below it, so ties favour earlier objects; topN 0 yields an
    * empty list.
    */
   private List<RecommendedObject> getTopNPredictions(List<RecommendedObject> predList, int topN) {
      List<RecommendedObject> result = new ArrayList<>();
      for (int i = 0; i < topN && i < predList.size(); i++) {
         result.add(predList.get(i));
      }
      PredictComparator predComp = new PredictComparator();
      Collections.sort(result, predComp);
      if (predList.size() > topN) {
         for (int j = topN; j < predList.size(); j++) {
            RecommendedObject b = predList.get(j);
            int k = topN - 1;
            while (k >= 0 && result.get(k).getPredictedRating() < b.getPredictedRating()) {
               k--;
            }
            if (k + 1 <= topN) {
               result.add(k + 1, b);
            }
            if (result.size() > topN) {
               result.remove(topN);
            }
         }
      }
      return result;
   }

   private class PredictComparator implements Comparator<RecommendedObject> {
      @Override
      public int compare(RecommendedObject o1, RecommendedObject o2) {
         if (o1.getPredictedRating() < o2.getPredictedRating()) {
            return 1;
         } else if (o1.getPredictedRating() > o2.getPredictedRating()) {
            return -1;
         }
         return 0;
      }
   }

   /**
    * Rebuilds each test row as an instance of the saved training header, because the classifier
    * expects data shaped like its training set. Attributes are matched by name, which lines up
    * because both queries name columns through getAttributeColumnsNames; header attributes with no
    * match, such as the rating class, stay missing.
    */
   private List<RecommendedObject> getAllPredictions(String userId, Instances data) throws Exception {
      Vector<?> v = (Vector<?>) SerializationHelper.read(FILENAME.getAbsolutePath());
      Classifier cl = (Classifier) v.get(0);
      Instances header = (Instances) v.get(1);
      List<RecommendedObject> predList = new LinkedList<>();
      if (cl != null) {
         System.out.println("id -> predicted");
         for (int i = 0; i < data.numInstances(); i++) {
            Instance curr = data.instance(i);
            // This constructor starts with every value missing, so anything not copied below stays
            // missing.
            Instance inst = new Instance(header.numAttributes());
            inst.setDataset(header);
            for (int n = 0; n < header.numAttributes(); n++) {
               Attribute att = data.attribute(header.attribute(n).name());
               if (att != null) {
                  if (att.isNominal()) {
                     if (header.attribute(n).numValues() > 0 && att.numValues() > 0) {
                        // Nominal values are copied by label rather than index, because the two
                        // datasets number their labels independently; a label never seen in
                        // training gets index -1 and stays missing.
                        String label = curr.stringValue(att);
                        int index = header.attribute(n).indexOfValue(label);
                        if (index != -1) {
                           inst.setValue(n, index);
                        }
                     }
                  } else if (att.isNumeric()) {
                     inst.setValue(n, curr.value(att));
                  } else {
                     throw new IllegalStateException("Unhandled attribute type!");
                  }
               }
            }

            double pred = getPredictedValue(cl, header, inst);
            RecommendedObject rb = new RecommendedObject();
            // The testing query puts the integer object id last, so the id is read from the
            // original row, not from the remapped instance.
            rb.setObjectId(Integer.toString((int) data.instance(i).value(data.numAttributes() - 1)));
            rb.setPredictedRating(pred);
            rb.setUserId(userId);
            predList.add(rb);
         }
      }
      return predList;
   }

   /**
    * For a nominal class, classifyInstance returns a label index, and the label text produced by
    * getRatingColumn is parsed as the rating. Example: labels 3, 5, 4 and index 1 give 5.0.
    */
   protected double getPredictedValue(Classifier cl, Instances header, Instance inst) throws Exception {
      double predIndex = cl.classifyInstance(inst);
      return Double.valueOf(header.classAttribute().value((int) predIndex));
   }

   private Instances getInstancesForTesting(String userId, int trainSetlimit) throws Exception {
      // create the Experiment Query
      InstanceQuery query = new InstanceQuery();
      query.setUsername(DatabaseConnection.getDbUser());
      query.setPassword(DatabaseConnection.getDbPassword());
      query.setQuery(buildTestingSetQuery(userId, trainSetlimit));
      Instances data = query.retrieveInstances();
      query.disconnectFromDatabase();

      // Makes the object id column the class; getAllPredictions reads the id from that last
      // position.
      data.setClassIndex(data.numAttributes() - 1);
      System.out.println(data.toSummaryString());
      return data;
   }

   /**
    * Reads the saved header, so a model file must already exist. Selects the training attribute
    * columns plus the object id for objects this user has not rated and that are not flagged
    * removed, and, when nominal labels exist, whose value in at least one nominal attribute
    * appeared in training.
    */
   private String buildTestingSetQuery(String userId, int trainSetlimit) throws Exception {
      Vector<?> v = (Vector<?>) SerializationHelper.read(FILENAME.getAbsolutePath());
      Instances header = (Instances) v.get(1);
      StringBuilder nominalTestSetFilter = new StringBuilder();
      for (ObjectAttribute attr : ObjectsTable.getNominalAttributes()) {
         String filter = createFilter(header, attr);
         // OR is placed only between non-empty filters, so an attribute with no usable labels adds
         // neither a condition nor a dangling OR.
         if (nominalTestSetFilter.length() > 0 && !filter.trim().isEmpty()) {
            nominalTestSetFilter.append(" OR ");
         }
         nominalTestSetFilter.append(filter);
      }

      StringBuilder attrColumns = getAttributeColumnsNames();
      String idColumn = " CAST(" + ObjectsTable.getIdColumn().getFullName() + " as integer)";

      StringBuilder selectClause = new StringBuilder();
      selectClause.append(attrColumns).append(", ").append(idColumn);

      StringBuilder fromClause = new StringBuilder();
      fromClause.append(ObjectsTable.getTableName());

      // SUBQUERY
      StringBuilder ratedObjectsQuery = new StringBuilder();
      ratedObjectsQuery.append("\tSELECT ").append(ObjectsRatingTable.getObjectIdColumn().getFullName());
      ratedObjectsQuery.append("\tFROM ").append(ObjectsRatingTable.getTableName());
      ratedObjectsQuery.append("\tWHERE ").append(ObjectsRatingTable.getUserIdColumn().getFullName()).append(" = ")
            .append(quoteLiteral(userId));
      // With a limit, only the user's earliest trainSetlimit ratings are excluded, matching the
      // training query, so later-rated objects are scored. Example: with limit 10 and 15 ratings,
      // the 5 most recently rated objects are candidates.
      if (trainSetlimit > 0) {
         ratedObjectsQuery.append(" ORDER BY ").append(ObjectsRatingTable.getDateColumn().getFullName()).append(" ASC");
         ratedObjectsQuery.append(" LIMIT ").append(trainSetlimit);
      }

      StringBuilder whereClause = new StringBuilder();
      whereClause.append(" NOT ").append(ObjectsTable.getIdColumn().getFullName()).append(" = ANY (")
            .append(ratedObjectsQuery).append(") ");
      // IS NOT TRUE keeps rows whose removed flag is false or NULL.
      whereClause.append(" AND " + ObjectsTable.getTableName() + ".removed IS NOT TRUE");

      if (nominalTestSetFilter.length() > 0) {
         whereClause.append(" AND (").append(nominalTestSetFilter).append(")");
      }

      StringBuilder orderbyClause = new StringBuilder();
      orderbyClause.append(ObjectsTable.getIdColumn().getFullName());

      String testingSetQuery = "SELECT " + selectClause.toString() + " FROM " + fromClause.toString() + " WHERE "
            + whereClause.toString() + " ORDER BY " + orderbyClause.toString();
      return testingSetQuery;
   }

   private Instances getInstancesForTraining(String userId, int trainSetlimit) throws Exception {
      InstanceQuery query = new InstanceQuery();
      query.setUsername(DatabaseConnection.getDbUser());
      query.setPassword(DatabaseConnection.getDbPassword());
      query.setQuery(buildTrainingSetQuery(userId, trainSetlimit));
      Instances data = query.retrieveInstances();
      query.disconnectFromDatabase();

      data.setClassIndex(data.numAttributes() - 1);
      System.out.println(data.toString());
      return data;
   }

   /**
    * Joins objects with this user's ratings, with the rating last so it becomes the class, oldest
    * first so LIMIT keeps the earliest trainSetlimit; a limit of 0 or less keeps all of them.
    */
   private String buildTrainingSetQuery(String userId, int trainSetlimit) {
      StringBuilder attrColumns = getAttributeColumnsNames();
      // Subclasses decide the class type here: text gives a nominal class, M5PAlgorithm's integer
      // gives a numeric one.
      String ratingColumn = getRatingColumn();

      StringBuilder selectClause = new StringBuilder();
      selectClause.append(attrColumns).append(", ").append(ratingColumn);

      StringBuilder fromClause = new StringBuilder();
      fromClause.append(ObjectsTable.getTableName()).append(", ").append(ObjectsRatingTable.getTableName());

      StringBuilder whereClause = new StringBuilder();
      whereClause.append(ObjectsTable.getIdColumn().getFullName()).append(" = ")
            .append(ObjectsRatingTable.getObjectIdColumn().getFullName()).append(" AND ");
      whereClause.append(ObjectsRatingTable.getUserIdColumn().getFullName()).append(" = ").append(quoteLiteral(userId));

      StringBuilder orderbyClause = new StringBuilder();
      orderbyClause.append(ObjectsRatingTable.getDateColumn().getFullName()).append(" ASC");

      String trainingSetQuery = "SELECT " + selectClause.toString() + " FROM " + fromClause.toString() + " WHERE "
            + whereClause.toString() + " ORDER BY " + orderbyClause.toString();
      if (trainSetlimit > 0) {
         trainingSetQuery += " LIMIT " + trainSetlimit;
      }
      return trainingSetQuery;
   }

   // quotes a value as an SQL string literal; null stays SQL NULL
   private static String quoteLiteral(String value) {
      if (value == null) {
         return "NULL";
      }
      return "'" + value.replace("'", "''") + "'";
   }

   /**
    * Casting to text makes Weka read the rating as a nominal class, which getPredictedValue parses
    * back into a number.
    */
   protected String getRatingColumn() {
      // The inner integer cast makes each label a whole-number string, so equal ratings share one
      // label.
      return " CAST(CAST(" + ObjectsRatingTable.getRatingColumn().getFullName() + " as integer)as text) AS rating ";
   }

   private StringBuilder getAttributeColumnsNames() {
      // nominal attributes are selected as text, numeric ones as they are
      StringBuilder attrColumns = new StringBuilder();
      // Both queries build their attribute columns here, so names agree between the training
      // header and the test data.
      for (ObjectAttribute attr : ObjectsTable.getAttributes()) {
         if (attrColumns.length() > 0) {
            attrColumns.append(", ");
         }
         if (attr.getType().equals(AttributeType.NOMINAL)) {
            attrColumns.append("CAST(").append(attr.getFullColumnName()).append(" as text)").append(" AS ")
                  .append(attr.getName());
         } else if (attr.getType().equals(AttributeType.NUMERIC)) {
            attrColumns.append(attr.getFullColumnName());
         }
      }
      return attrColumns;
   }

   private void getModelEvaluation(Instances data, Classifier cl) throws Exception {
      if (cl != null) {
         // evaluate classifier and print some statistics
         // The model is evaluated on its own training data, so the statistics show training fit
         // only.
         Evaluation train_eval = new Evaluation(data);
         train_eval.evaluateModel(cl, data);
         System.out.println(train_eval.toSummaryString("\nTrain Results\n===============\n", false));
      }
   }

   private void saveModel(Instances data, Classifier cl) throws Exception {
      // Position matters: index 0 holds the classifier and index 1 the header, and both readers
      // fetch them by index.
      Vector<RevisionHandler> v = new Vector<>();
      v.add(cl);
      // Copies only the attribute structure with no rows, which keeps the label order needed for
      // remapping without storing the data.
      v.add(new Instances(data, 0));
      SerializationHelper.write(FILENAME.getAbsolutePath(), v);
   }

   private static String getDataPath() {
      return System.getenv("RECOMMEND_DATA");
   }

   private static File getAbsolutePath(String filename) {
      filename = "src/main/resources/test_data/" + filename;
      Path resultFilePath = Paths.get(getDataPath(), filename);
      return resultFilePath.toFile();
   }

   /**
    * Matches the attribute column against every non-empty label the saved header has for it, as a
    * PostgreSQL array literal, or returns an empty string when there are none. Example: labels x
    * and it's give column = any('{"x","it''s"}').
    */
   private String createFilter(Instances data, ObjectAttribute attr) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < data.attribute(attr.getName()).numValues(); i++) {
         if (!data.attribute(attr.getName()).value(i).isEmpty()) {
            if (sb.length() > 0) {
               sb.append(",");
            }
            // escape for the array literal, then for the surrounding SQL string literal
            String value = data.attribute(attr.getName()).value(i).replace("\\", "\\\\").replace("\"", "\\\"")
                  .replace("'", "''");
            sb.append("\"").append(value).append("\"");
         }
      }
      if (sb.length() == 0) {
         return "";
      }
      return String.format(" %s = any('{%s}')", attr.getFullColumnName(), sb.toString());
   }
}
