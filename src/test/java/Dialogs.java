// Test helper: answers the real JOptionPane dialogs while an action runs. Each option dialog that shows gets
// the next step; each message dialog is recorded and closed with OK.
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class Dialogs
{
	public interface Step
	{
		void answer(Dialog dialog);
	}

	public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private final Deque<Step> steps;
	private final Set<JOptionPane> seen = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
	private final Set<JOptionPane> answered = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
	private volatile Throwable failure = null;
	private volatile boolean running = false;

	public Dialogs(Step... steps)
	{
		this.steps = new ArrayDeque<Step>(Arrays.asList(steps));
	}

	// Runs the action while the dialogs are answered; fails when a step failed, a dialog came unasked or a step is left
	public <T> T run(Callable<T> action) throws Exception
	{
		running = true;
		Thread watcher = new Thread(this::watch);
		watcher.setDaemon(true);
		watcher.start();
		T result;
		try
		{
			result = action.call();
		}
		finally
		{
			running = false;
			watcher.join();
		}
		if(failure != null)
		{
			throw new AssertionError("while answering dialogs", failure);
		}
		if(!steps.isEmpty())
		{
			throw new AssertionError(steps.size() + " dialog(s) expected but not shown");
		}
		return result;
	}

	private void watch()
	{
		while(running)
		{
			try
			{
				SwingUtilities.invokeAndWait(this::answerShowing);
				Thread.sleep(30);
			}
			catch(Exception e)
			{
				failure = e;
				return;
			}
		}
	}

	private void answerShowing()
	{
		for(Window window : Window.getWindows())
		{
			List<JOptionPane> panes = find(window, JOptionPane.class);
			// a dialog is answered from the poll after the one that saw it, once its own shown event has reset its value
			if(!window.isShowing() || panes.isEmpty() || seen.add(panes.get(0)) || !answered.add(panes.get(0)))
			{
				continue;
			}
			Dialog dialog = new Dialog(panes.get(0));
			if(dialog.pane.getOptions() == null)
			{
				messages.add(String.valueOf(dialog.pane.getMessage()));
				dialog.press("OK");
				continue;
			}
			try
			{
				Step step = steps.poll();
				if(step == null)
				{
					throw new AssertionError("unexpected dialog: " + dialog.text());
				}
				step.answer(dialog);
			}
			catch(Throwable e)
			{
				failure = (failure == null) ? e : failure;
				dialog.pane.setValue(JOptionPane.CLOSED_OPTION);
			}
		}
	}

	private static <C> List<C> find(Component root, Class<C> type)
	{
		List<C> found = new ArrayList<C>();
		if(type.isInstance(root))
		{
			found.add(type.cast(root));
		}
		if(root instanceof Container)
		{
			for(Component child : ((Container) root).getComponents())
			{
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	// One showing option or message dialog
	public static class Dialog
	{
		final JOptionPane pane;

		Dialog(JOptionPane pane)
		{
			this.pane = pane;
		}

		// The texts of its labels, one a line
		public String text()
		{
			StringBuilder text = new StringBuilder();
			for(JLabel label : find(pane, JLabel.class))
			{
				text.append(label.getText()).append('\n');
			}
			return text.toString();
		}

		public int fields()
		{
			return find(pane, JTextComponent.class).size();
		}

		public Dialog pick(String parameter)
		{
			for(JComboBox<?> box : find(pane, JComboBox.class))
			{
				if("ParameterComboBox".equals(box.getName()))
				{
					box.setSelectedItem(parameter);
					if(parameter.equals(box.getSelectedItem()))
					{
						return this;
					}
				}
			}
			throw new AssertionError("no parameter " + parameter + " in: " + text());
		}

		// Types into the text fields in order
		public Dialog type(String... values)
		{
			List<JTextComponent> fields = find(pane, JTextComponent.class);
			for(int i = 0; i < values.length; i++)
			{
				fields.get(i).setText(values[i]);
			}
			return this;
		}

		public Dialog tick(String checkBox)
		{
			button(checkBox).setSelected(true);
			return this;
		}

		public void press(String text)
		{
			button(text).doClick();
		}

		private AbstractButton button(String text)
		{
			for(AbstractButton button : find(pane, AbstractButton.class))
			{
				if(text.equals(button.getText()))
				{
					return button;
				}
			}
			throw new AssertionError("no button " + text + " in: " + text());
		}
	}
}
