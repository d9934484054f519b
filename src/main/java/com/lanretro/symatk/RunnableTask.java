/*
 * Base unit of queued work: run calls onStart, doTask and onFinish in that order on the calling
 * thread, and subclasses override those hooks and onCancel. Each task carries a category and a
 * priority, compares to others by priority and is equal only to itself.
 */
package com.lanretro.symatk;

/**
 * Runnable task
 */
class RunnableTask implements Comparable<RunnableTask>, Runnable
{
	//////////////////////////////////////////////////////////////////
	// Definitions for properties
	//////////////////////////////////////////////////////////////////
	public static enum TaskCategory
	{
		SingleTask,
		BatchTask,
	};
	
	public static final int LOW_PRIORITY = 0;
	public static final int MEDIUM_PRIORITY = 8;
	public static final int HIGH_PRIORITY = 16;
	
	//////////////////////////////////////////////////////////////////
	// Members
	//////////////////////////////////////////////////////////////////
	private TaskCategory category = TaskCategory.BatchTask;
	/**
	 * Starts at LOW_PRIORITY; compareTo orders by it, lower values first in natural order.
	 */
	private int priority = LOW_PRIORITY;
	
	//////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////
	public RunnableTask(TaskCategory category)
	{
		this.category = category;
	}
	
	public int getPriority()
	{
		return this.priority;
	}
	
	public void setPriority(int prio)
	{
		priority = prio;
	}
	
	public TaskCategory getType()
	{
		return this.category;
	}
	
	@Override
	public boolean equals(Object task) {
		// Identity equality: two distinct tasks are never equal, even with the same category and
		// priority.
		return this == task;
	}
	
	protected void onStart() {}
	
	protected void onFinish() {}
	
	protected void doTask() {}
	
	public void onCancel() {}
	
	@Override
	public void run() {
		// Task Sequence
		// 1. Start task
		onStart();
		// 2. Execute task
		doTask();
		// 3. Finish up
		onFinish();
	}

	@Override
	public int compareTo(RunnableTask another) {
		// Subtraction is exact for the three priority constants; e.g. HIGH_PRIORITY against
		// LOW_PRIORITY gives 16.
		return this.priority - another.priority;
	}
}
