/*
 * Builds a named product category from XML. Each page's item names are resolved against the
 * client's product list, and an alert is shown for any item that is missing or for a page that is
 * over capacity. It also tracks which page is currently shown.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;

import java.util.ArrayList;

public class ProductCategory {

	private String categoryName = null;
	private ArrayList<CategoryPage> categoryPages = null;
        /**
         * Starts at 0, the first page, and is kept between 0 and the last page index.
         */
        private int currentPage;

	public ProductCategory(String xmlString, ClientProducts cProds, Context context) {
                
		parseFromXML(xmlString, cProds, context);
	}

	public String getName() {
		return this.categoryName;
	}

	public void setName(String newName) {
		this.categoryName = newName;
	}

	public ArrayList<CategoryPage> getPages() {
		return this.categoryPages;
	}

	public void addPage(CategoryPage cp) {

		if (this.categoryPages == null) {
			this.categoryPages = new ArrayList<CategoryPage>();
		}

		this.categoryPages.add(cp);
	}

	private void parseFromXML(String xmlDataString, ClientProducts cProds, Context context) {

		XMLParser parser = XMLParser.getInstance();
		FCSLogger logger = FCSLogger.getInstance();

		this.categoryName = parser.getTagValue("CategoryName", xmlDataString, true);
                
		// The page list is created only when at least one page is found; with none, getPages
		// returns null.
		ArrayList<String> categoriePages = parser.getTagValues("CategoryPage", xmlDataString, true);
		if((categoriePages!=null) && (categoriePages.size() > 0)) {
			this.categoryPages = new ArrayList<CategoryPage>();
		}
		if (categoriePages != null)
		for (String page : categoriePages) {
			CategoryPage cp = new CategoryPage();
			cp.setName(parser.getTagValue("PageName", page, true));

			ArrayList<String> categorieItems = parser.getTagValues("CategoryItem", page, true);

			for (String catItem : categorieItems) {

				// An item name with no matching product is left off the page. An alert is shown
				// and an error is logged, and parsing goes on.
				DisplayProduct pi = cProds.getItem(catItem);

				if (pi != null) {
					cp.addItem(pi);
				} else {
					GeneralUtilities.showOKAlert(context, "Category Item '" + catItem + "' has no matching Product Item", "Category '" + this.categoryName + "' has errors on page '" + cp.getName() + "'");
					logger.error(null, "Category '" + this.categoryName + "' has errors. Category Item " + catItem + " has no matching ProductItem. Page " + cp.getName());
				}
				// The limit is 24 items per page. The check runs after each item, so the alert
				// repeats for the 25th item and every one after it.
				if ((cp.getItems() != null) && (cp.getItems().size() > 24)) {
					GeneralUtilities.showOKAlert(context, "Category Page '" + cp.getName() + "' has more items than fits on a page.", "Category '" + this.categoryName + "' has errors.");
					logger.error(null, "Category Page " + cp.getName() + " has more items than fits on a page.");
				}
			}

			this.categoryPages.add(cp);
		}
	}
        
        public int getCurrentPage() {
		return this.currentPage;
	}

        /**
         * Stops at the last page: with three pages, currentPage goes 0, 1, 2 and then stays at 2.
         */
        public void nextPage() {
            if(categoryPages!=null && (currentPage< (categoryPages.size() -1 )))
                currentPage++;
        }

        public void previousPage() {
            if(currentPage > 0)
                currentPage--;
        }
}
