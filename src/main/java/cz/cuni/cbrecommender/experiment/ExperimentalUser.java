/*
 * Holds one user chosen for an experiment: the id, kept as a string, and how many objects that
 * user rated, as counted by the group query.
 */
package cz.cuni.cbrecommender.experiment;

/**
 * 
 * Description of experimental user.
 * 
 *
 */

public class ExperimentalUser {

	/** user id */
	private String userId;

	/** number of rated objects */
	private int numberOfRatedObjects;

	/**
	 * Leaves the id null and the count 0 until the setters run.
	 */
	public ExperimentalUser() {
	}

	public ExperimentalUser(String userId, int numberOfRatings) {
		this.userId = userId;
		this.numberOfRatedObjects = numberOfRatings;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getNumberOfRatedObject() {
		return numberOfRatedObjects;
	}

	public void setNumberOfRatedObject(int numberOfRatings) {
		this.numberOfRatedObjects = numberOfRatings;
	}

}
