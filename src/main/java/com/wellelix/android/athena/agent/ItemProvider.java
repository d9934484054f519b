package com.wellelix.android.athena.agent;

import android.os.Parcelable;

/**
 * Management interface used for all item providers.
 */
public interface ItemProvider {

   /**
    * Data values associated with each item.
    */
   public interface Item extends Parcelable {

      /**
       * Get the identifier providing a unique reference to the contents of the item.
       * @return Identifier
       */
      long getId();

      /**
       * Get a number representing the type of this item.
       * @return Integer type
       */
      int getKind();

      /**
       * Get the item text displayed to the user.
       * @return Text description.
       */
      String getTitle();

      /**
       * Get the text reference to the location of the resource contents.
       * @return URI reference.
       */
      String getLink();

   }

   /**
    * Get the items of this provider.
    * @param limit
    * @return Array of items.
    */
   Item[] getItems(int limit);

   /**
    * Update information associated with an item.
    * @param id
    * @param title
    * @param link
    */
   void update(int id, String title, String link);

}
