/*
 * Runs backend requests on one worker thread that takes tasks from a shared queue, drops those
 * that have timed out, fail their validator or need a Facebook-connected user, and sends the rest
 * through the BackendConnector. A secured task needs a valid session; without one the task goes
 * back to the head of the queue and a verify_fb request is sent first, and its success loads the
 * user and session data. A once-per-second executor requeues registered repeating tasks. One
 * instance is kept in a static field and replaced through init.
 */
package info.zenromex.theotown.backend;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.crossplatform.FacebookManager;
import info.zenromex.theotown.crossplatform.TheoTown;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Backend {
	
	private static Backend instance;
	
	/**
	 * The old instance is disposed first, which stops its worker thread and scheduler before the
	 * new one starts its own.
	 */
	public static synchronized void init(BackendConnector connector, UserStore userStore, JSONObject keys) {
		if(instance != null)
			instance.dispose();
		
		instance = new Backend(connector, userStore, keys);
	}
	
	/**
	 * instance may be <code>null</code> if not initialized yet
	 */
	public static Backend getInstance() {
		return instance;
	}
	
	public static interface TaskValidator {
		
		public boolean isValid(Task task);
		
	}
	
	public static final TaskValidator ALWAYS_VALID = new TaskValidator() {
		@Override
		public boolean isValid(Backend.Task task) {
			return true;
		}
	};
	
	public static interface TaskResponseHandler {
		
		public void receive(Task task, JSONObject answer);
		
	}
	
	/**
	 * A queued request whose setters return this for chaining; addTask sets initTime, and only
	 * repeating tasks use lastScheduled and scheduleInterval.
	 */
	public static class Task {
		
		private String id;
		private String script;
		private JSONObject data;
		private boolean secured;
		private boolean userbound;
		private TaskValidator validator;
		private TaskResponseHandler responseHandler;
		private long initTime, timeout;
		private long lastScheduled;
		private int scheduleInterval;
		
		/**
		 * Creates a user-bound secure task
		 */
		public Task(String script, JSONObject data, TaskResponseHandler responseHandler) {
			this.script = script;
			this.data = data;
			this.responseHandler = responseHandler;
			secured = true;
			userbound = true;
			validator = ALWAYS_VALID;
			// 10,000 ms, counted from when addTask queued the task; a timeout of 0 or less turns
			// the check off.
			timeout = 1000 * 10L;
		}
		
		public Task setId(String id) {
			this.id = id;
			return this;
		}
		
		public Task setTimeout(long timeout) {
			this.timeout = timeout;
			return this;
		}
		
		public Task setSecured(boolean secured) {
			this.secured = secured;
			return this;
		}
		
		public Task setUserBound(boolean bound) {
			this.userbound = bound;
			return this;
		}
		
		public Task setValidator(TaskValidator validator) {
			this.validator = validator;
			return this;
		}

		public String getId() {
			return id;
		}
		
		public String getScript() {
			return script;
		}
		
		public JSONObject getData() {
			return data;
		}
		
		public boolean isSecured() {
			return secured;
		}
		
		public boolean isUserbound() {
			return userbound;
		}

		public TaskValidator getValidator() {
			return validator;
		}
		
		public TaskResponseHandler getResponseHandler() {
			return responseHandler;
		}
		
		public long getTimeout() {
			return timeout;
		}
		
	}
	
	private static final String SCRIPT_VERIFY_FB = "verify_fb.php";
	
	private User currentUser;
	private Session currentSession;
	private BackendConnector backendConnector;
	private final Thread workerThread;
	/**
	 * Shared queue guarded by its own monitor; addTask notifies on it so the worker wakes up.
	 */
	private final List<Task> tasks = new ArrayList<Task>();
	private UserStore userStore;
	ScheduledExecutorService scheduledExecutorService;
	final List<Task> scheduledTasks = new ArrayList<Task>();
	
	private boolean paused;
	
	public Backend(BackendConnector backendConnector, UserStore userStore, JSONObject keys) {
		this.backendConnector = backendConnector;
		this.userStore = userStore;
		currentUser = new User();
		currentSession = new Session(keys);
		
		// One thread runs scheduleTasks every second, with an initial delay of zero.
		scheduledExecutorService = Executors.newScheduledThreadPool(1);
		scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				scheduleTasks();
			}
		}, 1 - 1, 1, TimeUnit.SECONDS);
		
		// Create Worker Thread
		workerThread = new Thread() {
			@Override
			public void run() {
				try {
					while(!isInterrupted()) {
						Task task = null;
						synchronized (tasks) {
							// The loop re-checks after each wake-up, so the worker only goes on
							// with a non-empty queue.
							while(tasks.isEmpty()) {
								tasks.wait();
							}
							
							if(!tasks.isEmpty())
								task = tasks.remove(0);
						}
						
						long time = System.currentTimeMillis();
						// Example: queued at 1000 with timeout 10000 and taken at 12000, 12000 >
						// 11000, so the handler receives a "timeout" answer and no request is
						// sent.
						if(task != null && task.timeout > 0) {
							if(time > task.initTime + task.timeout) {
								// Task has timed out.
								Gdx.app.debug("Backend", "Timeout task");
								timeoutTask(task);
								task = null;
							}
						}
						
						// Dropped tasks get no callback at all.
						if(task != null && (!task.validator.isValid(task) || (task.userbound && !currentUser.isFBConnected()))) {
							// Invalid task
							task = null;
						}
						
						if(task != null) {
							Gdx.app.debug("Backend", "Run task");
							runTask(task);
						}
						
						// While paused the worker sleeps in one-second steps after finishing its
						// current task, so queued tasks wait for onResume.
						while(paused && !isInterrupted())
							Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		workerThread.start();
		
		// Restoring must come before onTokenChange, which stores the user; otherwise an unrestored
		// user would be written over the saved one.
		userStore.restore(currentUser);
		
		TheoTown.facebookManager.registerStateListener(new FacebookManager.StateListener() {
			@Override
			public void changed(FacebookManager.State state) {
				onTokenChange(state);
			}
		});
		// Applies the state at startup as well, without waiting for a change.
		onTokenChange(TheoTown.facebookManager.getState());
	}
	
	public void onPause() {
		paused = true;
	}
	
	public void onResume() {
		paused = false;
	}
	
	/**
	 * A null or disconnected state clears the Facebook connection, while a connected one copies
	 * its id and token; the user is saved in both cases.
	 */
	private void onTokenChange(FacebookManager.State state) {
		// Invalidate facebook connection
		if(state == null || !state.isConnected()) {
			currentUser.invalidateFBConnection();
		} else {
			// Update user with facebook data if connected
			currentUser.setFb_id(state.getUserId());
			currentUser.setFb_token(state.getUserToken());
			TheoTown.analytics.setConnectedUser(currentUser);
		}
		
		userStore.store(currentUser);
	}

	/**
	 * Queues a series of get, max and add calls on one event name, each logging the tuple it
	 * receives.
	 */
	private void test() {
		// TEST
		EventsService events = new EventsService();
		addTask(events.getEvent("my_event_:=)", 0, -1, new Setter<Tuple<Integer, Long>>() {
			@Override
			public void set(Tuple<Integer, Long> value) {
				Gdx.app.debug("test", "event=" + value.getFirst() + " (" + value.getSecond() + ")");
			}
		}));
		addTask(events.maxEvent("my_event_:=)", 27, new Setter<Tuple<Integer, Long>>() {
			@Override
			public void set(Tuple<Integer, Long> value) {
				Gdx.app.debug("test", "event=" + value.getFirst() + " (" + value.getSecond() + ")");
			}
		}));
		addTask(events.getEvent("my_event_:=)", 0, -1, new Setter<Tuple<Integer, Long>>() {
			@Override
			public void set(Tuple<Integer, Long> value) {
				Gdx.app.debug("test", "event=" + value.getFirst() + " (" + value.getSecond() + ")");
			}
		}));
		addTask(events.addEvent("my_event_:=)", 15, new Setter<Tuple<Integer, Long>>() {
			@Override
			public void set(Tuple<Integer, Long> value) {
				Gdx.app.debug("test", "event=" + value.getFirst() + " (" + value.getSecond() + ")");
			}
		}));
		addTask(events.maxEvent("my_event_:=)", 27, new Setter<Tuple<Integer, Long>>() {
			@Override
			public void set(Tuple<Integer, Long> value) {
				Gdx.app.debug("test", "event=" + value.getFirst() + " (" + value.getSecond() + ")");
			}
		}));
		addTask(events.getEvent("my_event_:=)", 0, -1, new Setter<Tuple<Integer, Long>>() {
			@Override
			public void set(Tuple<Integer, Long> value) {
				Gdx.app.debug("test", "event=" + value.getFirst() + " (" + value.getSecond() + ")");
			}
		}));
	}
	
	public void saveUser() {
		userStore.store(currentUser);
	}
	
	public void dispose() {
		// A worker blocked in wait or sleep leaves its loop through InterruptedException.
		workerThread.interrupt();
		scheduledExecutorService.shutdown();
	}
	
	/**
	 * Builds a {"status":"timeout"} answer and hands it to the task's own handler, as if the
	 * server had replied.
	 */
	private void timeoutTask(Task task) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("status", "timeout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		task.responseHandler.receive(task, answer);
	}
	
	private void runTask(Task task) {
		// Without a valid session the task goes back to the head of the queue and the session
		// request is sent directly, skipping the timeout and validator checks; the original task
		// runs on a later loop pass.
		if(task.secured) {
			if(!currentSession.isValid()) {
				Gdx.app.debug("Backend", "Initiate new session");
				// First initiate a new session, then continue
				synchronized (tasks) {
					tasks.add(0, task);
				}
				
				runUnsecuredTask(getNewSessionTask());
			} else {
				runSecuredTask(task);
			}
		} else {
			runUnsecuredTask(task);
		}
	}
	
	public BackendConnector getConnector() {
		return backendConnector;
	}
	
	public User getUser() {
		return currentUser;
	}
	
	private void runSecuredTask(Task task) {
		backendConnector.sendSecureRequest(task.script, task.data, new ResponseHandlerAdapter(task), currentUser, currentSession);
	}
	
	private void runUnsecuredTask(Task task) {
		backendConnector.sendRequest(task.script, task.data, new ResponseHandlerAdapter(task));
	}
	
	/**
	 * The request body is the current user's JSON. On "success" the user and session are both
	 * loaded from the answer and the user is saved; on any other status the handling thread sleeps
	 * 5000 ms, spacing out retries.
	 */
	private Task getNewSessionTask() {
		Task task = new Task(SCRIPT_VERIFY_FB, currentUser.toJson(), new TaskResponseHandler() {
			@Override
			public void receive(Task sentTask, JSONObject answer) {
				String status = answer.optString("status");
				if(status.equals("success")) {
					currentUser.fromJson(answer.optJSONObject("user"));
					currentSession.fromJson(answer.optJSONObject("session"));
					saveUser();
				} else {
					Gdx.app.debug("Backend", "Could not initiate session: " + answer.toString());
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Unsecured, so an "invalid session" answer reaches this handler instead of requeueing the
		// task.
		task.setSecured(false);
		return task;
	}
	
	private void scheduleTasks() {
		synchronized (scheduledTasks) {
			long ms = System.currentTimeMillis();
			for(int i = 0; i < scheduledTasks.size(); i++) {
				Task task = scheduledTasks.get(i);
				// Example: an interval of 60 s is 60000 ms; lastScheduled starts at 0, so the
				// first tick queues the task and later ticks queue it again once 60000 ms have
				// passed, with one-second resolution.
				if(ms - task.lastScheduled >= task.scheduleInterval) {
					task.lastScheduled = ms;
					addTask(task);
				}
			}
		}
	}
	
	public void addScheduledTask(Task task, int intervalSeconds) {
		synchronized (scheduledTasks) {
			task.scheduleInterval = intervalSeconds * 1000;
			scheduledTasks.add(task);
		}
	}
	
	/**
	 * Resetting initTime restarts the timeout clock. Any queued task with the same non-null id, or
	 * the same object, is removed first, so only the newest copy stays, at the end of the queue.
	 */
	public void addTask(Task task) {
		task.initTime = System.currentTimeMillis();
		String id = task.id;
		
		synchronized (tasks) {
			for(int i = 0; i < tasks.size(); i++) {
				if((id != null && id.equals(tasks.get(i).id)) || tasks.get(i) == task) {
					tasks.remove(i);
					i--;
				}
			}
			tasks.add(task);
			tasks.notifyAll();
		}
	}
	
	private class ResponseHandlerAdapter implements ResponseHandler<JSONObject> {
		
		private Task task;
		
		public ResponseHandlerAdapter(Task task) {
			this.task = task;
		}
		
		@Override
		public void handle(JSONObject response) {
			// Only secured tasks are retried: the session is invalidated and the task goes to the
			// head of the queue, so the next pass opens a new session before resending it. Its
			// initTime is kept, so its timeout still counts from when it was first queued.
			if(response.optString("status").equals("invalid session") && task.secured) {
				currentSession.invalidate();
				
				// Put task back to tasks list to execute it later with a new session
				synchronized (tasks) {
					tasks.add(0, task);
				}
			} else {
				task.responseHandler.receive(task, response);
			}
		}
		
		@Override
		public void error(Exception e) {
			// Connector exceptions become a {"status":"exception","extra":...} answer routed
			// through handle, so handlers see them as ordinary responses.
			try {
				JSONObject obj = new JSONObject();
				obj.put("status", "exception");
				obj.put("extra", e.toString());
				handle(obj);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		
	}

}
