/*
 * Sorted task set in which adding a task first removes every element of the same class, so the
 * newest task of each class wins.
 */
package com.mellelor.biosmartserver.task;

import com.mellelor.biosmartserver.task.device.DeviceTask;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

public class TaskSet<T extends DeviceTask> extends TreeSet<T> {

	public TaskSet() {
		super();
	}

	public TaskSet(Comparator<? super T> comparator) {
		super(comparator);
	}

	public TaskSet(@NotNull Collection<? extends T> collection) {
		super(collection);
	}

	public TaskSet(SortedSet<T> sortedSet) {
		super(sortedSet);
	}

	@Override
	public boolean add(T t) {
		// With a comparator that ranks by class, TreeSet.add alone would keep the old task and
		// return false.
		removeIf(oldTask -> oldTask.getClass() == t.getClass());
		return super.add(t);
	}
}
