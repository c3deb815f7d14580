/*
 * Gives ActiveAndroid its database configuration by registering each model class that the library
 * should map to a table. The library's content provider calls getConfiguration to build its setup,
 * so any new table class needs its own addModelClass call here.
 */
package com.galteto.rayanbook.helper;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.DBOs.Book;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.CommentsTable;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.DBOs.MainCatTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.PublishersTable;
import com.galteto.rayanbook.DBOs.SubCatTable;
import com.galteto.rayanbook.DBOs.SupportTable;
import com.galteto.rayanbook.DBOs.TeachersTable;
import com.galteto.rayanbook.DBOs.TransactionsTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.DBOs.VitrinTable;

public class DatabaseContentProvider extends ContentProvider {
	@Override
	public Configuration getConfiguration() {
		// getContext returns the provider's context, which is available once the provider is
		// attached.
		final Configuration.Builder builder = new Configuration.Builder(getContext());
		
		builder.addModelClass(AdressesTable.class);
		builder.addModelClass(Book.class);
		builder.addModelClass(CartTable.class);
		builder.addModelClass(CommentsTable.class);
		builder.addModelClass(DownloadTable.class);
		builder.addModelClass(MainCatTable.class);
		builder.addModelClass(MyBooks.class);
		builder.addModelClass(PublishersTable.class);
		builder.addModelClass(SubCatTable.class);
		builder.addModelClass(TeachersTable.class);
		builder.addModelClass(TransactionsTable.class);
		builder.addModelClass(User_Table.class);
		builder.addModelClass(VitrinTable.class);
		builder.addModelClass(SupportTable.class);
		
		return builder.create();
	}
}
