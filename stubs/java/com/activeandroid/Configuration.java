// Stand-in for the unserved library ActiveAndroid (com.michaelpardo:activeandroid): the database
// name and the model classes whose tables are created when ActiveAndroid is initialized.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    final Context context;
    final String databaseName;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, String databaseName, List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.databaseName = databaseName;
        this.modelClasses = modelClasses;
    }

    public static class Builder {
        private final Context context;
        private String databaseName;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            modelClasses.add(modelClass);
            return this;
        }

        /**
         * Without setDatabaseName the name comes from the manifest meta-data "AA_DB_NAME". Tables
         * of models not added here are created on their first use.
         */
        public Configuration create() {
            String name = databaseName;
            if (name == null) {
                try {
                    name = context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("AA_DB_NAME");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return new Configuration(context, name, new ArrayList<>(modelClasses));
        }
    }
}
