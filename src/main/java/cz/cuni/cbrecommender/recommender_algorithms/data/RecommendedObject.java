/*
 * Mutable holder for one prediction: the user it was made for, the scored object's id and the
 * predicted rating, filled in through setters after construction.
 */
package cz.cuni.cbrecommender.recommender_algorithms.data;

public class RecommendedObject {
   
   private String userId;
   private String objectId;
   private double predictedRating;

   
   public String getUserId() {
      return userId;
   }
   
   public String getObjectId() {
      return objectId;
   }

   public double getPredictedRating() {
      return predictedRating;
   }

   public void setUserId(String u) {
      userId = u;
   }

   public void setObjectId(String o) {
      objectId = o;
   }

   public void setPredictedRating(double r) {
      predictedRating = r;
   }
   
   
}
