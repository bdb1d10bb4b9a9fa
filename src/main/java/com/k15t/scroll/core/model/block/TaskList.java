/*
 * List kind for tasks. Its nested TaskListItem is a List.Item with a checked flag fixed at
 * construction, so ModelSpecification accepts it only directly under a List.
 */
package com.k15t.scroll.core.model.block;

public class TaskList extends List {

    public TaskList(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }



    public static class TaskListItem extends List.Item {

        private final boolean checked;

        public TaskListItem(String uniqueIdentifier, boolean checked) {
            super(uniqueIdentifier);
            this.checked = checked;
        }


        public boolean isChecked() {
            return checked;
        }

    }

}
