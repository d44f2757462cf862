/*
 * Holds app-wide state for the passenger session: the logged-in user, the current service and cab,
 * the chosen addresses and a few flags, reachable through the static instance. onCreate loads the
 * user from the database through DBManager. Each method that changes the user updates the
 * in-memory user first, then writes the same change through a new DBManager, logging any exception
 * and closing the manager in finally. The address, cab and feature methods need a non-null user.
 * All other fields live in memory only.
 */
package es.zenravia.calvira.user;

import android.app.Application;
import android.util.Log;

import com.testflightapp.lib.TestFlight;

import es.zenravia.calvira.user.database.DBManager;
import es.zenravia.calvira.user.model.STAddress;
import es.zenravia.calvira.user.model.STCabInfo;
import es.zenravia.calvira.user.model.STFavouriteCab;
import es.zenravia.calvira.user.model.STServiceInfo;
import es.zenravia.calvira.user.model.STUser;

import java.util.ArrayList;

public class STApplication extends Application {

	private static final String PROPERTY_ID = "CALVIRA_PASAJERO_TRACKER";
	/**
	 * Set in onCreate, so getInstance returns null until the application object has been created.
	 */
	private static STApplication instance;

	private STUser user;
	private boolean inService = false;
	private STServiceInfo serviceInfo;
	private STCabInfo cabInfo;
	private Boolean logoutBanned = false;
	private Boolean logoutLocation = false;
    private STAddress currentAddress;
    private STAddress currentDestination;
    private Boolean serviceCreated = false;
    private int activityPositionSelected = 0;
    /**
     * Stays -1 until setCancelCause stores a value.
     */
    private int cancelCause = -1;

	public static STApplication getInstance() {
		return instance;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
        
		DBManager dbManager = new DBManager(getApplicationContext());
		// Whatever readUser returns becomes the session user, and the manager is closed straight
		// after the read.
		user = dbManager.readUser();
		dbManager.close();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}


	public STUser getSessionUser() {
		return user;
	}

	/**
	 * The in-memory user changes before the database write, so if that write throws, the exception
	 * is only logged and the new user stays in memory. Passing null clears the stored session
	 * instead of updating it.
	 */
	public void setUser(STUser user) {
		this.user = user;
		
        DBManager dbManager = new DBManager(STApplication.this);
        try {
            if(user != null) {
                dbManager.updateUser(user);
            } else {
                dbManager.cleanSession();
            }
		} catch(Exception e) {
			Log.e("CalviRa-User", "Error insert user info in DB: " + e.getMessage());
		} finally {
            dbManager.close();
        }
		
	}

	public void setInService(boolean inService) {
		this.inService = inService;
	}

	public boolean isInService() {
		return inService;
	}

	public STServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(STServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public Boolean getLogoutBanned() {
		return logoutBanned;
	}

	public void setLogoutBanned(Boolean logoutBanned) {
		this.logoutBanned = logoutBanned;
	}

	public Boolean getLogoutLocation() {
		return logoutLocation;
	}

	public void setLogoutLocation(Boolean logoutLocation) {
		this.logoutLocation = logoutLocation;
	}

	public void setCabInfo(STCabInfo cabInfo) {
		this.cabInfo = cabInfo;
	}

	public STCabInfo getCabInfo() {
		return cabInfo;
	}
	
	public void setActivityPositionSelected(int nActivityPositionSelected) {
		this.activityPositionSelected = nActivityPositionSelected;
	}

	public int getActivityPositionSelected() {
		return this.activityPositionSelected;
	}

	/**
	 * Clears only the service state; the user, the inService flag and the addresses stay as they
	 * are.
	 */
	public void resetUserSession() {
		this.setServiceCreated(false);
		this.setServiceInfo(null);
	    this.setCabInfo(null);
	}
	
	public void setCurrentAddress(STAddress currentAddress) {
		this.currentAddress = currentAddress;
	}

	public STAddress getCurrentAddress() {
		return this.currentAddress;
	}
	
	public void setCurrentDestination(STAddress currentDestination) {
		this.currentDestination = currentDestination;
	}

	public STAddress getCurrentDestination() {
		return this.currentDestination;
	}

	public void setServiceCreated(Boolean serviceCreated) {
		this.serviceCreated = serviceCreated;
	}

	public boolean isServiceCreated() {
		return this.serviceCreated;
	}

    /**
     * Replaces any address that has the same id by removing it and appending the new object, so an
     * edited address moves to the end of the list. For ids [1,2,3], updating 2 gives [1,3,2]. If
     * several addresses share the id, only the last one found is removed. The database write
     * follows.
     */
    public void updateAddress(STAddress address) {

        // Remove if exist and add again
        STAddress removeAddress = null;
        for(STAddress a:user.getAddressList()) {
            if(a.getId() == address.getId()) {
                removeAddress = a;
            }
        }
        if(removeAddress != null) {
            user.getAddressList().remove(removeAddress);
        }
        user.getAddressList().add(address);

        // Update DB
        DBManager dbManager = new DBManager(STApplication.this);
        try {
            dbManager.updateAddress(address);
        } catch(Exception e) {
            Log.e("CalviRa-User", "Error updating or inserting address in DB: " + e.getMessage());
        } finally {
            dbManager.close();
        }
    }

    public void deleteAddress(STAddress address) {

        // Removal from the list relies on STAddress equality, while the database row is deleted by
        // id.
        user.getAddressList().remove(address);

        // Update DB
        DBManager dbManager = new DBManager(STApplication.this);
        try {
            dbManager.deleteAddress(address.getId());
        } catch(Exception e) {
            Log.e("CalviRa-User", "Error deleting address from DB: " + e.getMessage());
        } finally {
            dbManager.close();
        }
    }

    public void updateUserCab(STFavouriteCab cab) {

        // The cab is appended only when the list holds no equal cab, but the database write runs
        // either way.
        if(!user.getCabList().contains(cab)) {
            user.getCabList().add(cab);
        }

        // Update DB
        DBManager dbManager = new DBManager(STApplication.this);
        try {
            dbManager.updateCab(cab);
        } catch(Exception e) {
            Log.e("CalviRa-User", "Error updating or inserting cab in DB: " + e.getMessage());
        } finally {
            dbManager.close();
        }
    }

    public void deleteUserCab(STFavouriteCab cab) {

        user.getCabList().remove(cab);

        // Update DB
        DBManager dbManager = new DBManager(STApplication.this);
        try {
            dbManager.deleteCab(cab.getId());
        } catch(Exception e) {
            Log.e("CalviRa-User", "Error deleting cab from DB: " + e.getMessage());
        } finally {
            dbManager.close();
        }
    }

    /**
     * Replaces the feature list, then rewrites the stored user features: cleanFeatures with
     * FEATURE_USER clears them, and one row per code is added under the user's id. An exception
     * stops the loop and is logged.
     */
    public void updateUserFeatures(ArrayList<Integer> features) {

	    user.setFeatureList(features);

        // Update DB
        DBManager dbManager = new DBManager(STApplication.this);
        try {
            dbManager.cleanFeatures(DBManager.FEATURE_USER);
            for(Integer feat:user.getFeatureList()) {
                dbManager.addFeature(DBManager.FEATURE_USER, user.getId(), feat);
            }
        } catch(Exception e) {
            Log.e("CalviRa-User", "Error updateUserFeatures from DB: " + e.getMessage());
        } finally {
            dbManager.close();
        }
    }


    public int getCancelCause() {
        return cancelCause;
    }

    public void setCancelCause(int cancelCause) {
        this.cancelCause = cancelCause;
    }

}
