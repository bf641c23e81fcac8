/*
 * Holds a task's stage IDs, enemy IDs, enemy counts, end script and loading flag, stored by the
 * constructor exactly as passed.
 */
package com.fenroto.client;

public class Task {

	public int[] iStageID;
	public int[] iEnemyID;
	public int[] iEnemyNum;
	boolean isLoading;
	String taskOverScript;

	

	public Task(int[] stageID, int[] enemyID, int[] enemyNum,
			String script, boolean isLoading) {
		this.iStageID = stageID;
		this.iEnemyID = enemyID;
		this.iEnemyNum = enemyNum;
		this.taskOverScript = script;
		this.isLoading = isLoading;
	}

	

}
